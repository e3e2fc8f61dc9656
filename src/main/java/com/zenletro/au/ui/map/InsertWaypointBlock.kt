/*
 * Builds a Waypoint from the name, description, category and the point's latitude and longitude,
 * then saves it through the activity's repository.
 */
package com.zenletro.au.ui.map

import com.zenletro.au.data.model.Waypoint

import org.osmdroid.util.GeoPoint

/**
 * Must run inside a coroutine, since the repository insert suspends.
 */
internal suspend fun insertWaypointBlock(
    activity: MapActivity,
    name: String,
    desc: String,
    point: GeoPoint,
    cat: String
) {
    activity.repository.insertWaypoint(
        Waypoint(
            name = name,
            description = desc,
            latitude = point.latitude,
            longitude = point.longitude,
            category = cat
        )
    )
}
