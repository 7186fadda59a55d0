package entities

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A stored service page, as JSON, under its page id. */
@Entity(tableName = "service_pages", indices = [Index(value = ["pageId"], unique = true)])
data class ServicePageEntity(
    val pageId: String? = null,
    val json: String? = null,
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
)
