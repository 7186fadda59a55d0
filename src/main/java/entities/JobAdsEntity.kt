package entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The stored job ads list, as JSON; a single row. */
@Entity(tableName = "job_ads")
data class JobAdsEntity(
    val json: String? = null,
    @PrimaryKey val id: Int = 1,
)
