package app.models

import java.util.Date

/**
 * A dialog from remote config, shown once while now lies between start and end. A dialog
 * without dates is never shown.
 */
data class OneTimeDialog(
    val uuid: String = "",
    val title: String? = null,
    val body: String? = null,
    val priority: Int = 0,
    val start: Date = Date(0),
    val end: Date = Date(0),
)
