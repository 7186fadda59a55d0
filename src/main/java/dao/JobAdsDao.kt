/*
 * Room writes job-ad rows, reads back whichever row the query yields first, and counts the rows
 * for the prefetch warm-up.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import entities.JobAdsEntity

/** The stored job ads. */
@Dao
interface JobAdsDao : RoomTable {

    /**
     * Replacing on conflict overwrites a row with the same primary key rather than throwing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(jobAds: JobAdsEntity)

    /** The stored row; a missing row throws on use, which callers catch. */
    @Query("SELECT * FROM job_ads LIMIT 1")
    fun get(): JobAdsEntity

    @Query("SELECT COUNT(*) FROM job_ads")
    override fun getForPrefetch(): Int
}
