/*
 * Gives the UI one place to read and change waypoints, recorded tracks and their points, passing
 * each call straight to two DAOs. The LiveData methods let screens observe changes, while the
 * suspend methods return one-off results and must be called from a coroutine.
 */
package com.zenletro.au.data.repository

import android.content.Context

import androidx.lifecycle.LiveData

import com.zenletro.au.data.db.TrackDao
import com.zenletro.au.data.db.ZenleTroDatabase
import com.zenletro.au.data.db.WaypointDao
import com.zenletro.au.data.model.Track
import com.zenletro.au.data.model.TrackPoint
import com.zenletro.au.data.model.Waypoint

class TrailRepository(context: Context) {
    /**
     * Both DAOs below are taken from this one database object.
     */
    private val db = ZenleTroDatabase.getInstance(context)
    private val waypointDao = db.waypointDao()
    private val trackDao = db.trackDao()

    // ─── Waypoints ───────────────────────────────────────────────────────────
    fun getAllWaypoints(): LiveData<List<Waypoint>> = waypointDao.getAllWaypoints()
    /**
     * One-off read of all waypoints, for when a screen needs the list once instead of observing
     * it.
     */
    suspend fun getAllWaypointsList() = waypointDao.getAllWaypointsList()
    suspend fun insertWaypoint(waypoint: Waypoint) = waypointDao.insert(waypoint)
    suspend fun updateWaypoint(waypoint: Waypoint) = waypointDao.update(waypoint)
    suspend fun deleteWaypoint(waypoint: Waypoint) = waypointDao.delete(waypoint)
    suspend fun deleteWaypointById(id: Long) = waypointDao.deleteById(id)

    // ─── Tracks ───────────────────────────────────────────────────────────────
    fun getAllTracks(): LiveData<List<Track>> = trackDao.getAllTracks()
    suspend fun getAllTracksList() = trackDao.getAllTracksList()
    suspend fun getTrackById(id: Long) = trackDao.getById(id)
    /**
     * The DAO query decides which track counts as recording and what comes back when none does.
     */
    suspend fun getRecordingTrack() = trackDao.getRecordingTrack()

    suspend fun insertTrack(track: Track) = trackDao.insertTrack(track)
    suspend fun updateTrack(track: Track) = trackDao.updateTrack(track)
    suspend fun deleteTrack(track: Track) = trackDao.deleteTrack(track)
    suspend fun deleteTrackById(id: Long) = trackDao.deleteTrackById(id)

    /**
     * Points are stored apart from their track and are read back by track id through
     * getTrackPoints or getTrackPointsLive.
     */
    suspend fun insertTrackPoint(point: TrackPoint) = trackDao.insertTrackPoint(point)
    suspend fun getTrackPoints(trackId: Long) = trackDao.getTrackPoints(trackId)
    fun getTrackPointsLive(trackId: Long) = trackDao.getTrackPointsLive(trackId)
}
