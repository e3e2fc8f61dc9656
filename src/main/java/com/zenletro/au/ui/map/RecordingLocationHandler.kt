/*
 * Passes each location fix from recording to MapActivity.onTrackingLocation, the same entry point
 * the service handler uses.
 */
package com.zenletro.au.ui.map

import android.location.Location

internal class RecordingLocationHandler(
    private val activity: MapActivity
) : Function1<Location, Unit> {
    override fun invoke(loc: Location) {
        activity.onTrackingLocation(loc)
    }
}
