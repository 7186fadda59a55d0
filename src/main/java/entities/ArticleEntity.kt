/*
 * Room row for a cached article. The article is stored as Gson JSON and rebuilt on demand, and its
 * expiry is stamped when the row object is built.
 */
package entities

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.model.Article
import com.google.gson.Gson
import java.util.concurrent.TimeUnit

/** A stored article: its id, its JSON and when it expires. */
@Entity(tableName = "articles")
data class ArticleEntity(
    @PrimaryKey val uid: String = "",
    val encodedModel: String? = null,
    val lastModified: Long? = null,
    val expiresAt: Long = System.currentTimeMillis() + MAX_AGE,
) {
    /**
     * Room ignores this constructor and uses the primary one. This one serializes the article and
     * copies its last change, while expiresAt takes the default of now plus MAX_AGE.
     */
    @Ignore
    constructor(id: String, article: Article) : this(id, Gson().toJson(article), article.lastModified)

    val json: String?
        get() = encodedModel

    fun toArticle(): Article = Gson().fromJson(encodedModel, Article::class.java)

    /**
     * MAX_AGE is 604,800,000 ms.
     */
    companion object {
        /** How long a stored article is kept: a week. */
        val MAX_AGE = TimeUnit.DAYS.toMillis(7)
    }
}
