package com.zenletro.au.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One recorded or imported track; its points live in TrackPoint rows. endTime stays null and
 * isRecording true until the recording is stopped.
 */
@Entity(tableName = "tracks")
data class Track(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val startTime: Long = System.currentTimeMillis(),
    val endTime: Long? = null,
    val totalDistance: Double = 0.0,
    val isRecording: Boolean = false
)
