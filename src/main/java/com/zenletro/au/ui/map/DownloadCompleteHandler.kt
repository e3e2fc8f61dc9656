/*
 * Callback for a finished tile download that hides the stats text and shows a short toast.
 */
package com.zenletro.au.ui.map

import android.view.View
import android.widget.Toast

internal class DownloadCompleteHandler(
    private val activity: MapActivity
) : Function0<Unit> {
    override fun invoke() {
        // Posted to the UI thread because the callback may arrive on another thread, and views
        // must change on the main one.
        activity.runOnUiThread {
            activity.tvStats.visibility = View.GONE
            Toast.makeText(activity, "Download complete!", Toast.LENGTH_SHORT).show()
        }
    }
}
