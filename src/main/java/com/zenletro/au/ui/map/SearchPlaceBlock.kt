/*
 * Asks the Geocoder for at most five places matching the query and passes them to handleResults.
 * Any exception is shown as a short toast instead.
 */
package com.zenletro.au.ui.map

import android.location.Address
import android.location.Geocoder
import android.widget.Toast

internal suspend fun searchPlaceBlock(
    geocoder: Geocoder,
    query: String,
    handleResults: (List<Address>?) -> Unit,
    activity: MapActivity
) {
    try {
        // This call blocks, and results may be null or empty, so handleResults must cope with
        // both.
        val results = geocoder.getFromLocationName(query, 5)
        handleResults(results)
    } catch (e: Exception) {
        Toast.makeText(activity, "Search failed: " + e.message, Toast.LENGTH_SHORT).show()
    }
}
