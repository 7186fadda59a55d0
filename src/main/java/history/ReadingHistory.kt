/*
 * Keeps the opened ids as a set in memory, loaded once from preferences on first use. Each new id
 * writes the whole set back. Reads and writes share the object's lock.
 */
package history

import android.content.Context
import dk.jp.android.app.JpApplication

/**
 * The ids of the articles (and podcast episodes) the reader has opened, kept across restarts in
 * the app's preferences.
 */
object ReadingHistory {
    private const val PREFERENCES = "reading_history"
    private const val KEY_READ = "read_ids"

    private val preferences by lazy {
        JpApplication.getInstance().applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }

    private val read: MutableSet<String> by lazy {
        // Copied because the set that getStringSet returns must not be modified.
        preferences.getStringSet(KEY_READ, null).orEmpty().toMutableSet()
    }

    @Synchronized
    fun markAsRead(id: String) {
        // An id already present adds nothing and skips the write.
        if (read.add(id)) {
            // A fresh copy is stored so later additions don't change the set already handed to the
            // editor; apply writes in the background.
            preferences.edit().putStringSet(KEY_READ, HashSet(read)).apply()
        }
    }

    @Synchronized
    fun isMarkedAsRead(id: String): Boolean = id in read

    fun contains(id: String): Boolean = isMarkedAsRead(id)
}
