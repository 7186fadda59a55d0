/*
 * A frontpage teaser that also carries list-display state. The ranking, background colour and
 * extra padding are mutable fields set after the teaser is built, and relativeDate recomputes its
 * text from epoch on every read.
 */
package app.model

import app.tags.TaggedItem

/** An article teaser inside a frontpage zone. */
data class FrapiArticle(
    val id: String? = null,
    val title: String? = null,
    val teaser: String? = null,
    val imageUrl: String? = null,
    val url: String? = null,
    /** Publication time, epoch milliseconds. */
    val epoch: Long = 0,
    val external: Boolean = false,
) : TaggedItem() {
    /**
     * Shown as an "N." prefix on the title, and only on rows laid out as MOST_READ_FRAPI_ARTICLE.
     */
    var mostReadRanking: Int? = null
    var overrideBackgroundColor: Int? = null
    var enableExtraPaddingBeforeZoneHeader: Boolean = false

    /** True when the article opens outside the app (at [url]). */
    fun openExternally(): Boolean = external

    val relativeDate: String
        get() = Article.relativeDay(epoch)
}
