package app.model

/** A static page (terms, contact, ...) shown as HTML. */
data class ServicePage(
    var id: String = "",
    val title: String? = null,
    val homeSectionName: String? = null,
    val bodyText: String? = null,
)
