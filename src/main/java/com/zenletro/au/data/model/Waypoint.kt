package com.zenletro.au.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A named point saved by the user or imported from GPX. The category is free text: the add dialog
 * offers CATEGORIES, while an import keeps whatever the file's <type> says.
 */
@Entity(tableName = "waypoints")
data class Waypoint(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val description: String = "",
    val latitude: Double,
    val longitude: Double,
    val category: String = CATEGORIES[0]
) {
    companion object {
        /**
         * Shown in this order by the add-waypoint spinner; the first entry is the default.
         */
        val CATEGORIES = listOf(
            "General",
            "Camp",
            "Water",
            "Firewood",
            "Lookout",
            "Trailhead",
            "Hazard"
        )
    }
}
