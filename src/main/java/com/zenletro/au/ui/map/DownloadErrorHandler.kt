/*
 * Callback for a failed download that hides the stats text and shows the error text as a long
 * toast on the UI thread.
 */
package com.zenletro.au.ui.map

import android.view.View
import android.widget.Toast

internal class DownloadErrorHandler(
    private val activity: MapActivity
) : Function1<String, Unit> {
    override fun invoke(error: String) {
        activity.runOnUiThread {
            activity.tvStats.visibility = View.GONE
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show()
        }
    }
}
