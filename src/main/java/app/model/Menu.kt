package app.model

import dk.jp.android.network.entities.menus.SectionsItem

/** The drawer menu, and the ids of the frontpages it links to. */
data class Menu(
    val sections: List<SectionsItem>? = null,
    val frontpageIds: Set<String> = emptySet(),
)
