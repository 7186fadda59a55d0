/*
 * Room writes service pages, looks one up by its pageId column, and counts the rows for the
 * prefetch warm-up.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import entities.ServicePageEntity

/** The stored service pages. */
@Dao
interface ServicePageDao : RoomTable {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(servicePage: ServicePageEntity)

    /**
     * The argument is matched against pageId, not against a column named id.
     */
    @Query("SELECT * FROM service_pages WHERE pageId = :id")
    fun getById(id: String): ServicePageEntity?

    @Query("SELECT COUNT(*) FROM service_pages")
    override fun getForPrefetch(): Int
}
