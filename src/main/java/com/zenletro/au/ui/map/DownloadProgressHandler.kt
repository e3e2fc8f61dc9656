/*
 * Progress callback that shows downloaded and total tile counts on the UI thread, for example
 * "Downloading: 40 / 120 tiles".
 */
package com.zenletro.au.ui.map

import android.view.View

internal class DownloadProgressHandler(
    private val activity: MapActivity
) : Function2<Int, Int, Unit> {
    override fun invoke(downloaded: Int, total: Int) {
        activity.runOnUiThread {
            activity.tvStats.text = "Downloading: $downloaded / $total tiles"
            // Visibility is set on every update, so the text shows again even after it was hidden.
            activity.tvStats.visibility = View.VISIBLE
        }
    }
}
