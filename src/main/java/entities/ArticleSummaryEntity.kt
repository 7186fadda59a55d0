package entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The short form of an article, as JSON. */
@Entity(tableName = "article_summaries")
data class ArticleSummaryEntity(
    @PrimaryKey val id: String = "",
    val json: String? = null,
)
