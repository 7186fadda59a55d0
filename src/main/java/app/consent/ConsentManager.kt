/*
 * Reads the stored consent from the application instance and forwards the saved articles from
 * BookmarkStore.
 */
package app.consent

import app.helpers.isValid
import bookmarks.BookmarkStore
import dk.jp.android.app.JpApplication

/**
 * Reads the consent stored by JpApplication, and the reading list's saved articles that syncReadingList reads.
 */
object ConsentManager {
    /**
     * The consent is read afresh on every access, so isGranted sees the latest stored value and is
     * false when none is stored.
     */
    private val consent: GdprConsent?
        get() = JpApplication.getOrCreateInstance().getConsent()

    fun isGranted(): Boolean = consent?.isValid() == true

    /** The saved articles: article id to the time (ms) it was saved. */
    fun savedArticles(): Map<String, Long> = BookmarkStore.getSavedArticles()
}
