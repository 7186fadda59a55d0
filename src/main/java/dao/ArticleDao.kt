/*
 * Room access to the articles table. Inserts replace rows on conflict and reads select by uid. The
 * two map helpers key their query results by uid so callers can look articles up directly.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import entities.ArticleEntity
import entities.ArticleLastModifiedEntity

/** The stored articles. */
@Dao
abstract class ArticleDao : RoomTable {

    /**
     * With REPLACE, storing an article again overwrites the stored row that has the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(vararg articles: ArticleEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(article: ArticleEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertArticles(articles: List<ArticleEntity>)

    @Query("SELECT * FROM articles WHERE uid = :id")
    abstract fun getById(id: String): ArticleEntity?

    @Query("SELECT * FROM articles WHERE uid IN (:ids)")
    abstract fun getByIds(ids: Set<String>): List<ArticleEntity>

    /**
     * Loads only uid and lastModified, so a sync can compare versions without reading whole
     * articles.
     */
    @Query("SELECT uid, lastModified FROM articles WHERE uid IN (:ids)")
    abstract fun getLastModifiedByIds(ids: Set<String>): List<ArticleLastModifiedEntity>

    /**
     * Rows whose expiresAt is before now are deleted; a row expiring exactly at now stays.
     */
    @Query("DELETE FROM articles WHERE expiresAt < :now")
    abstract fun deleteExpired(now: Long)

    /**
     * Implements the RoomTable member as a plain count of stored articles.
     */
    @Query("SELECT COUNT(*) FROM articles")
    abstract override fun getForPrefetch(): Int

    /**
     * Ids with no stored row are simply absent from the returned map.
     */
    fun getArticleEntities(ids: Set<String>): Map<String, ArticleEntity> = getByIds(ids).associateBy { it.uid }

    fun getArticleLastModifiedEntities(ids: Set<String>): Map<String, ArticleLastModifiedEntity> =
        getLastModifiedByIds(ids).associateBy { it.uid }
}
