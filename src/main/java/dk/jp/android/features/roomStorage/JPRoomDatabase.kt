/*
 * Declares the Room database over seven entity tables and gives out one DAO per feature, plus a
 * single shared instance that is built lazily. getInstance and getDatabase both lead to the same
 * builder. A build is attempted while INSTANCE is null, under a lock on the companion object. A
 * failed build returns null, so every caller must cope with a missing database. Because the
 * version is 1 with destructive fallback, a schema change drops the stored data.
 */
package dk.jp.android.features.roomStorage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import app.database.AppDatabase
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import dk.jp.common.JPLog
import app.entity.FrontpageEntity
import dao.ArticleSummaryDao
import dao.ServicePageDao
import dao.FrontpageDao
import dao.JobAdsDao
import dao.PodcastEpisodeDao
import dao.MenuDao
import dao.ArticleDao
import entities.ArticleEntity
import entities.ArticleSummaryEntity
import entities.JobAdsEntity
import entities.MenuEntity
import entities.PlaybackPositionEntity
import entities.ServicePageEntity

@Database(
    entities = [ArticleEntity::class, ArticleSummaryEntity::class, FrontpageEntity::class, MenuEntity::class,
        JobAdsEntity::class, ServicePageEntity::class, PlaybackPositionEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class JPRoomDatabase : AppDatabase() {

    abstract fun articleDao(): ArticleDao

    abstract fun frontpageDao(): FrontpageDao

    abstract fun menuDao(): MenuDao

    abstract fun jobAdsDao(): JobAdsDao

    abstract fun podcastEpisodeDao(): PodcastEpisodeDao

    /**
     * Playback positions go through the same DAO as episodes, so this is only a second name for
     * podcastEpisodeDao.
     */
    fun podcastPositionDao(): PodcastEpisodeDao = podcastEpisodeDao()

    abstract fun servicePageDao(): ServicePageDao

    abstract fun articleSummaryDao(): ArticleSummaryDao

    companion object {

        // Singleton prevents multiple instances of database opening at the
        // same time.
        @Volatile
        private var INSTANCE: JPRoomDatabase? = null

        fun getInstance(context: Context): JPRoomDatabase? = getDatabase(context)

        fun getDatabase(context: Context): JPRoomDatabase? {
            return INSTANCE ?: synchronized(this) {
                try {
                    // Uses the application context, so the shared instance never keeps an Activity
                    // alive.
                    val instance =
                        Room.databaseBuilder(context.applicationContext, JPRoomDatabase::class.java, "word_database")
                            .fallbackToDestructiveMigration() // when adding a column or table, every time the version number changes
                            .build()
                    INSTANCE = instance
                    instance
                } catch (e: Exception) {
                    JPLog.d(Firebase.crashlytics, "JPRoomDatabase", e, "")
                    null
                }
            }
        }
    }
}
