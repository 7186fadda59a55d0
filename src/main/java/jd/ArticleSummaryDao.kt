package jd

import androidx.room.Dao
import androidx.room.Query
import kd.ArticleSummaryEntity

/** The stored article summaries. */
@Dao
interface ArticleSummaryDao {

    @Query("SELECT * FROM article_summaries WHERE id = :id")
    fun getById(id: String): ArticleSummaryEntity?
}
