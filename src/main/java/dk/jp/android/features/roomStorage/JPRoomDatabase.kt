package dk.jp.android.features.roomStorage

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import dk.jp.common.JPLog
import jd.EntityDao
import jd.EntryDao
import jd.ItemDao
import jd.PodcastEpisodeDao
import jd.RecordDao
import jd.WordDao

abstract class JPRoomDatabase : RoomDatabase() {

    abstract fun getWordDao(): WordDao

    abstract fun getEntryDao(): EntryDao

    abstract fun getRecordDao(): RecordDao

    abstract fun getItemDao(): ItemDao

    abstract fun getDao4(): PodcastEpisodeDao

    abstract fun getEntityDao(): EntityDao

    companion object {

        // Singleton prevents multiple instances of database opening at the
        // same time.
        @Volatile
        private var INSTANCE: JPRoomDatabase? = null

        /**
         * Returns the shared database, building it on first use. Returns null if building throws;
         * INSTANCE then stays null, so a later call tries again.
         */
        fun getDatabase(context: Context): JPRoomDatabase? {
            // The @Volatile read lets calls after the first skip the lock once INSTANCE is set.
            return INSTANCE ?: synchronized(this) {
                try {
                    // Uses the application context so the database never holds on to an activity.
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
