/*
 * Room stores playback positions keyed by a numeric id, and both lookups run the same query,
 * returning null when absent.
 */
package dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import entities.PlaybackPositionEntity

/** The podcast episodes' playback positions. */
@Dao
interface PodcastEpisodeDao {

    /**
     * Upsert inserts a new row or updates the existing one.
     */
    @Upsert
    fun upsert(episode: PlaybackPositionEntity)

    @Query("SELECT * FROM playback_positions WHERE id = :id")
    fun findById(id: Long): PlaybackPositionEntity?

    @Query("SELECT * FROM playback_positions WHERE id = :id")
    fun getPlaybackPosition(id: Long): PlaybackPositionEntity?
}
