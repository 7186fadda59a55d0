/*
 * Maps page-template blocks read from Firestore. PropertyName maps the stored type field onto
 * _type, which leaves type free as a derived property.
 */
package pagetemplate

import com.google.firebase.firestore.PropertyName

/**
 * A block of a page template: a list of article links under an optional header, or another kind of
 * block, told by its raw type name.
 */
data class ArticleBlock(
    @get:PropertyName("type")
    val _type: String? = null,
    val headerText: String? = null,
    val layout: String? = null,
    val elements: List<ArticleBlockElement>? = null,
) {
    /**
     * Parsed on every read; an unknown or missing raw type gives UNSUPPORTED.
     */
    val type: ArticleBlockType
        get() = ArticleBlockType.of(_type)
}

/** One entry of a block: the url of the article it links to. */
data class ArticleBlockElement(val url: String? = null)
