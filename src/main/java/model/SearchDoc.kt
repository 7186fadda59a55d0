package model

import android.text.format.DateUtils

/**
 * One search hit as the search service sends it. Placeholder rows (loading, end of results, no
 * connection) carry only a [title].
 */
data class SearchDoc(
    val title: String? = null,
    val teaser: String? = null,
    val articleId: String? = null,
    val homeSectionName: String? = null,
    /** Publication time, epoch milliseconds. */
    val published: Long? = null,
    val locked: Boolean? = null,
) {
    /** The publication time relative to now, e.g. "3 hours ago"; null without one. */
    val relativeDate: String?
        get() = published?.let { DateUtils.getRelativeTimeSpanString(it, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString() }
}
