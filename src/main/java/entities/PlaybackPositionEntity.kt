package entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A podcast episode and where its playback stopped (milliseconds). */
@Entity(tableName = "playback_positions")
data class PlaybackPositionEntity(
    @PrimaryKey val id: Long = 0,
    val title: String? = null,
    val description: String? = null,
    val albumId: Long? = null,
    val mediaUrl: String? = null,
    val artUrl: String? = null,
    val duration: Long = 0,
    val position: Long = 0,
)
