package app.model

import app.tags.TaggedItem

/** A linked item of a list, e.g. a job ad or a latest-news entry. */
data class ContentItem(
    val title: String? = null,
    val url: String? = null,
    val imageUrl: String? = null,
) : TaggedItem()
