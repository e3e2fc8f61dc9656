package com.zenletro.au.data.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.zenletro.au.data.model.Waypoint

@Dao
interface WaypointDao {
    /**
     * Sorted by name, case-insensitively, with the id breaking ties so equal names keep their
     * insert order.
     */
    @Query("SELECT * FROM waypoints ORDER BY name COLLATE NOCASE, id")
    fun getAllWaypoints(): LiveData<List<Waypoint>>

    @Query("SELECT * FROM waypoints ORDER BY name COLLATE NOCASE, id")
    suspend fun getAllWaypointsList(): List<Waypoint>

    /**
     * Returns the id of the new row.
     */
    @Insert
    suspend fun insert(waypoint: Waypoint): Long

    @Update
    suspend fun update(waypoint: Waypoint)

    @Delete
    suspend fun delete(waypoint: Waypoint)

    @Query("DELETE FROM waypoints WHERE id = :id")
    suspend fun deleteById(id: Long)
}
