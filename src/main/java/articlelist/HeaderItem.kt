package articlelist

import app.model.ZoneMetadata
import app.tags.TaggedItem

/** A header row of the article list; [onClick], when set, runs when the row is tapped. */
class HeaderItem @JvmOverloads constructor(
    val title: String?,
    tag: String? = null,
    val onClick: (() -> Unit)? = null,
    val metadata: ZoneMetadata? = null
) : TaggedItem(tag)
