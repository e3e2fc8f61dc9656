/*
 * Forwards each location from the tracking service to MapActivity.onTrackingLocation, so these
 * fixes follow the same path as recording ones.
 */
package com.zenletro.au.ui.map

import android.location.Location

internal class ServiceLocationHandler(
    private val activity: MapActivity
) : Function1<Location, Unit> {
    override fun invoke(loc: Location) {
        activity.onTrackingLocation(loc)
    }
}
