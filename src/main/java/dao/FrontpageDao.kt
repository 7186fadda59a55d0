/*
 * Room writes frontpage rows and reads one back by string id, null when absent, and counts the
 * rows for the prefetch warm-up.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.entity.FrontpageEntity

/** The stored frontpages. */
@Dao
interface FrontpageDao : RoomTable {

    /**
     * Replacing on conflict means inserting an id that already exists overwrites that row instead
     * of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg frontpages: FrontpageEntity)

    @Query("SELECT * FROM frontpages WHERE id = :id")
    fun getById(id: String): FrontpageEntity?

    @Query("SELECT COUNT(*) FROM frontpages")
    override fun getForPrefetch(): Int
}
