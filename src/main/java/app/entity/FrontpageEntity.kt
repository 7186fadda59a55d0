package app.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A stored frontpage, as JSON, under its id. */
@Entity(tableName = "frontpages")
data class FrontpageEntity(
    @PrimaryKey val id: String = "",
    val json: String? = null,
)
