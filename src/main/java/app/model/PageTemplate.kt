package app.model

import pagetemplate.ArticleBlock
import pagetemplate.ListMetadata

/** A section page template: its blocks of article links and its latest news. */
data class PageTemplate(
    var id: String? = null,
    var metadata: ListMetadata? = null,
    val latestnews: List<ContentItem>? = null,
    val blocks: List<ArticleBlock?>? = null,
)
