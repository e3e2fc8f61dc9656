package com.zenletro.au.data.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.zenletro.au.data.model.Track
import com.zenletro.au.data.model.TrackPoint
import com.zenletro.au.data.model.Waypoint

@Database(
    entities = [Waypoint::class, Track::class, TrackPoint::class],
    version = 1,
    exportSchema = false
)
abstract class ZenleTroDatabase : RoomDatabase() {
    abstract fun waypointDao(): WaypointDao
    abstract fun trackDao(): TrackDao

    companion object {
        @Volatile
        private var instance: ZenleTroDatabase? = null

        /**
         * Every caller shares one instance. It is built from the application context, so holding
         * it never leaks an activity or service.
         */
        fun getInstance(context: Context): ZenleTroDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    ZenleTroDatabase::class.java,
                    "zenletro.db"
                ).build().also { instance = it }
            }
    }
}
