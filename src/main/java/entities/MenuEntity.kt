package entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The stored drawer menu, as JSON; a single row. */
@Entity(tableName = "menu")
data class MenuEntity(
    val json: String? = null,
    @PrimaryKey val id: Int = 1,
)
