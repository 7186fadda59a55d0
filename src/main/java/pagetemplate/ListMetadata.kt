package pagetemplate

/**
 * Describes a list page: its id, section colour, the name shown for it, and the menu type it
 * stands for (e.g. "blank_latest_news").
 */
data class ListMetadata(
    val id: String? = null,
    val color: String? = null,
    val displayName: String? = null,
    val version: Int? = null,
    val description: String? = null,
    val type: String? = null,
) {
    /** The id under the name the list's tracking reads it by. */
    val sectionId: String?
        get() = id
}
