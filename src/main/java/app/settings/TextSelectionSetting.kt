package app.settings

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Whether article text can be selected. The article view turns it off while the paywall covers
 * the article; holders read it on every bind.
 */
object TextSelectionSetting {
    val enabled = AtomicBoolean(true)
}

val textSelectionEnabled: AtomicBoolean
    get() = TextSelectionSetting.enabled

fun textSelectionSetting(): AtomicBoolean = TextSelectionSetting.enabled
