/*
 * Room writes the drawer menu and reads back one row, or null when the table is empty.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import entities.MenuEntity

/** The stored drawer menu. */
@Dao
interface MenuDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(menu: MenuEntity)

    @Query("SELECT * FROM menu LIMIT 1")
    fun get(): MenuEntity?
}
