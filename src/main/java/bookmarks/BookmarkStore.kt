/*
 * Saved articles live in a private preferences file, keyed by article id, with the save time in
 * milliseconds as each value. Every call reaches the file afresh through the application instance.
 */
package bookmarks

import android.content.Context
import dk.jp.android.app.JpApplication

/** The articles saved to the reading list: article id to the time (ms) it was saved. */
object BookmarkStore {
    private val preferences
        get() = JpApplication.getOrCreateInstance().getSharedPreferences("bookmarks", Context.MODE_PRIVATE)

    fun isBookmarked(articleId: String?): Boolean = articleId != null && preferences.contains(articleId)

    /**
     * Entries not stored as a Long are skipped rather than failing the whole map.
     */
    fun getSavedArticles(): Map<String, Long> =
        preferences.all.mapNotNull { (id, date) -> (date as? Long)?.let { id to it } }.toMap()

    fun add(articleId: String, date: Long = System.currentTimeMillis()) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // isBookmarked right after this already sees it.
        preferences.edit().putLong(articleId, date).apply()
    }

    fun remove(articleId: String) {
        preferences.edit().remove(articleId).apply()
    }

    /** Saves the article if it isn't saved, else removes it; returns whether it is saved now. */
    fun toggle(articleId: String): Boolean = (!isBookmarked(articleId)).also { if (it) add(articleId) else remove(articleId) }
}
