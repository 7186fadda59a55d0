/*
 * Forces Danish resources and formatting whatever the device language is.
 */
package app.helpers

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** The app's language: Danish, whatever the device is set to. */
val appLocale: Locale = Locale("da", "DK")

/**
 * A context whose resources and formatting use [appLocale].
 */
fun wrapContext(context: Context): Context {
    // This sets the JVM default for the whole process, so Locale.getDefault() users such as
    // Article.time also format in Danish.
    Locale.setDefault(appLocale)
    val configuration = Configuration(context.resources.configuration)
    configuration.setLocale(appLocale)
    return context.createConfigurationContext(configuration)
}
