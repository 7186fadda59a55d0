package dk.jp.android.network.entities.menus

/** One entry of the drawer menu; [type] tells how it opens. */
data class SectionsItem(
    var title: String? = null,
    val type: String? = null,
    val url: String? = null,
    val children: List<SectionsItem>? = null,
)
