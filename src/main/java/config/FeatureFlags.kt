package config

import features.FeatureToggles

/**
 * Build-time feature switches of this (release) build.
 */
object FeatureFlags {
    /** Pages are built from the BFF's FRAPI frontpage zones; with Firestore they come from templates. */
    val USE_FRAPI: Boolean
        get() = !FeatureToggles.isFirestoreEnabled()

    /** Podcast contributors are listed one by one rather than as one list item. */
    const val contributorsAsList = false

    /** The drawer's DEBUG entry is left out of release builds. */
    const val debug_menu_enabled = false
}
