package com.zenletro.au.data.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.zenletro.au.data.model.Track
import com.zenletro.au.data.model.TrackPoint

@Dao
interface TrackDao {
    /**
     * Newest first, by start time and then by id.
     */
    @Query("SELECT * FROM tracks ORDER BY startTime DESC, id DESC")
    fun getAllTracks(): LiveData<List<Track>>

    @Query("SELECT * FROM tracks ORDER BY startTime DESC, id DESC")
    suspend fun getAllTracksList(): List<Track>

    @Query("SELECT * FROM tracks WHERE id = :id")
    suspend fun getById(id: Long): Track?

    /**
     * If several tracks are still flagged as recording (for example after a crash), the newest
     * one wins.
     */
    @Query("SELECT * FROM tracks WHERE isRecording = 1 ORDER BY startTime DESC, id DESC LIMIT 1")
    suspend fun getRecordingTrack(): Track?

    /**
     * Returns the id of the new row.
     */
    @Insert
    suspend fun insertTrack(track: Track): Long

    @Update
    suspend fun updateTrack(track: Track)

    /**
     * The track's points go with it through the cascading foreign key on TrackPoint.
     */
    @Delete
    suspend fun deleteTrack(track: Track)

    @Query("DELETE FROM tracks WHERE id = :id")
    suspend fun deleteTrackById(id: Long)

    @Insert
    suspend fun insertTrackPoint(point: TrackPoint): Long

    /**
     * Ordered by time; points with the same timestamp (or none, stored as 0) keep insert order.
     */
    @Query("SELECT * FROM track_points WHERE trackId = :trackId ORDER BY timestamp, id")
    suspend fun getTrackPoints(trackId: Long): List<TrackPoint>

    @Query("SELECT * FROM track_points WHERE trackId = :trackId ORDER BY timestamp, id")
    fun getTrackPointsLive(trackId: Long): LiveData<List<TrackPoint>>
}
