/*
 * Runs TrailRepository against a real database under Robolectric. Waypoints are stored, listed and
 * deleted by id, and tracks are listed with their points read back in timestamp order. The test
 * also checks that a recording track is found, and no longer found once updated, and that deleting
 * a track removes its points while the other track stays. Each test ends by dropping the shared
 * database instance, so the next one starts fresh.
 */
package com.zenletro.au

import com.zenletro.au.data.model.Track
import com.zenletro.au.data.model.TrackPoint
import com.zenletro.au.data.model.Waypoint
import com.zenletro.au.data.repository.TrailRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataTest {
    /**
     * Closes and forgets the database singleton, so the next test does not reuse a handle to files
     * Robolectric has already deleted.
     */
    @After fun tearDown() { Host.reset() }

    @Test
    fun storesAndReadsBackWaypointsTracksAndPoints() = runBlocking {
        val repo = TrailRepository(RuntimeEnvironment.getApplication())
        val id = repo.insertWaypoint(Waypoint(name = "Hut", description = "dry", latitude = -36.4, longitude = 148.3, category = "Camp"))
        assertEquals(listOf("Hut" to "Camp"), repo.getAllWaypointsList().map { it.name to it.category })
        repo.deleteWaypointById(id)
        assertEquals(0, repo.getAllWaypointsList().size)

        val done = repo.insertTrack(Track(name = "Done"))
        val recording = repo.insertTrack(Track(name = "Now", isRecording = true))
        // Points are inserted with timestamps 30, 10, 20, so the next assertion proves they come
        // back sorted by timestamp and not by insertion order.
        for ((i, t) in listOf(30L, 10L, 20L).withIndex()) {
            repo.insertTrackPoint(TrackPoint(trackId = recording, latitude = i.toDouble(), longitude = 0.0, timestamp = t))
        }
        assertEquals(listOf(10L, 20L, 30L), repo.getTrackPoints(recording).map { it.timestamp })
        assertEquals(recording, repo.getRecordingTrack()!!.id)

        // Clearing isRecording through updateTrack is what makes getRecordingTrack answer null
        // afterwards.
        repo.updateTrack(repo.getTrackById(recording)!!.copy(isRecording = false, endTime = 5L))
        assertNull(repo.getRecordingTrack())
        repo.deleteTrackById(recording)
        assertNull(repo.getTrackById(recording))
        // The deleted track's points must be gone as well, and "Done" must remain the only track.
        assertEquals(0, repo.getTrackPoints(recording).size)
        assertEquals(listOf(done), repo.getAllTracksList().map { it.id })
    }
}
