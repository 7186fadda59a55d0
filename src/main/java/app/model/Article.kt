/*
 * The article model that list and article screens read, with display helpers derived from its
 * epoch-millisecond timestamps. time formats in Locale.getDefault(), while relativeTime and the
 * relative date round to minutes and days against the current clock. hasArticleBeenUpdated treats
 * a missing timestamp on either side as updated: remote 2000 against local 1000 gives true, and
 * equal values give false. Every field of the nested holder classes has a default.
 */
package app.model

import android.text.format.DateUtils
import app.bff.Resource
import app.tags.TaggedItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Deferred

/** An article as the BFF serves it; Room keeps it as this class's JSON. */
data class Article(
    var id: String = "",
    val titles: Texts? = null,
    val teasers: Texts? = null,
    val bodyText: String? = null,
    val displaySectionName: String? = null,
    val homeSectionId: String? = null,
    val desktopUrl: String? = null,
    val metadata: Metadata? = null,
    val video: Video? = null,
    val topImages: List<TopImage>? = null,
    val relatedArticles: List<String>? = null,
    val locked: Boolean? = null,
    val articleIsOnlyNeedingLightAccess: Boolean = false,
    val isCrossPublishedFinans: Boolean = false,
    /** Publication time, epoch milliseconds. */
    val published: Long? = null,
    /** Last change on the server, epoch milliseconds. */
    val lastModified: Long? = null,
) : TaggedItem() {

    /** The full article while it is still loading; never serialized. */
    @Transient
    var deferredArticle: Deferred<Resource<Article>?>? = null

    /**
     * False for both a null and an empty list.
     */
    val hasRelatedArticles: Boolean
        get() = !relatedArticles.isNullOrEmpty()

    /** Clock time of publication, e.g. "14:05". */
    val time: String?
        get() = published?.let { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(it)) }

    /** Publication time relative to now, e.g. "5 minutes ago". */
    val relativeTime: String?
        get() = published?.let { DateUtils.getRelativeTimeSpanString(it, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString() }

    /** Publication day relative to today, e.g. "Today", "Yesterday". */
    fun getRelativeDate(): String? = published?.let { relativeDay(it) }

    /** True unless [remoteLastModified] is known and not newer than this article's. */
    fun hasArticleBeenUpdated(remoteLastModified: Long?): Boolean =
        remoteLastModified == null || lastModified == null || remoteLastModified > lastModified

    /**
     * relativeDay works on any epoch-millisecond value, so it needs no Article; getRelativeDate
     * calls it with published.
     */
    companion object {
        fun relativeDay(epochMillis: Long): String =
            DateUtils.getRelativeTimeSpanString(epochMillis, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString()
    }
}

/** A text in its default and its frontpage form. */
data class Texts(val default: String? = null, val frontpage: String? = null)

/**
 * The colour is kept as text; String.parseColorOrNull turns such a string into a colour int or
 * null.
 */
data class Metadata(val color: String? = null)

data class Video(val iPhoneUrl: String? = null)

/**
 * Any size variant may be null, so each one needs its own check before its url is read.
 */
data class TopImage(
    val small: ImageVariant? = null,
    val thumb: ImageVariant? = null,
    val big: ImageVariant? = null,
    val imageCaption: String? = null,
    val primary: Boolean = false,
)

data class ImageVariant(val url: String? = null)
