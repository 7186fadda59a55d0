/*
 * Room reads one article summary row by its string id, or null when no row matches.
 */
package dao

import androidx.room.Dao
import androidx.room.Query
import entities.ArticleSummaryEntity

/** The stored article summaries. */
@Dao
interface ArticleSummaryDao {

    @Query("SELECT * FROM article_summaries WHERE id = :id")
    fun getById(id: String): ArticleSummaryEntity?
}
