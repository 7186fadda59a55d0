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

    /** The setting (a system property) that turns the drawer's DEBUG entry on; release runs leave it unset. */
    const val DEBUG_MENU_PROPERTY = "debug.menu"

    /** The drawer's DEBUG entry, shown only while the setting is on. */
    val debug_menu_enabled: Boolean
        get() = System.getProperty(DEBUG_MENU_PROPERTY).toBoolean()
}
