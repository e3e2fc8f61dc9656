/*
 * Builds a settings screen whose values live in the private "zenletro" shared preferences. The
 * imperial-units switch writes on every toggle. The stride field is saved only when its text
 * parses within 0.3 to 2.0. A confirmed tap asks OfflineMapHelper to clear the map cache, and the
 * size label is then refreshed. The about text is fixed and set once, and the Up arrow closes the
 * screen.
 */
package com.zenletro.au.ui.settings

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import com.zenletro.au.R
import com.zenletro.au.util.OfflineMapHelper

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Settings"

        val prefs = getSharedPreferences("zenletro", MODE_PRIVATE)
        val tvCacheSize = findViewById<TextView>(R.id.tvCacheSize)
        val btnClearCache = findViewById<Button>(R.id.btnClearCache)
        val tvAbout = findViewById<TextView>(R.id.tvAbout)
        val switchImperial = findViewById<SwitchMaterial>(R.id.switchImperial)

        // Load unit preference
        switchImperial.isChecked = prefs.getBoolean("use_imperial", false)
        // Each toggle is persisted at once with apply(), which commits in the background, so there
        // is no separate save step for units.
        switchImperial.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("use_imperial", isChecked).apply()
        }

        // Stride length
        val etStride = findViewById<EditText>(R.id.etStrideLength)
        val btnSaveStride = findViewById<Button>(R.id.btnSaveStride)
        // Shows the stored stride, or 0.75 when none has been saved, as two decimals ("0.75"); the
        // locale's decimal separator is used, so a comma is read back as a point on save.
        etStride.setText(String.format("%.2f", prefs.getFloat("stride_length", 0.75f)))
        btnSaveStride.setOnClickListener {
            val value = etStride.text.toString().replace(',', '.').toFloatOrNull()
            // The range is inclusive, so 0.3 and 2.0 are accepted while 2.05 is rejected. An
            // unparsable entry such as "abc" gives null and is rejected too. Nothing is written on
            // rejection, so the previously stored stride stays in effect.
            if (value != null && value in 0.3f..2.0f) {
                prefs.edit().putFloat("stride_length", value).apply()
                Toast.makeText(this, "Stride length saved: ${value}m", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Enter a value between 0.3 and 2.0 meters", Toast.LENGTH_SHORT).show()
            }
        }

        // Fills the label once at creation so it shows the current cache size before any clearing.
        updateCacheSize(tvCacheSize)

        btnClearCache.setOnClickListener {
            // Clearing only happens from the positive button; Cancel has a null listener, so it
            // just dismisses the dialog.
            AlertDialog.Builder(this)
                .setTitle("Clear Map Cache")
                .setMessage("Delete all downloaded offline map tiles?")
                .setPositiveButton("Clear") { _, _ ->
                    OfflineMapHelper.clearCache(this)
                    // The size is read again after clearing so the label reflects the emptied
                    // cache rather than the old figure.
                    updateCacheSize(tvCacheSize)
                    Toast.makeText(this, "Cache cleared", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // The about text is static and rebuilt on each onCreate, with blank appendLine() calls
        // separating the sections.
        tvAbout.text = buildString {
            appendLine("ZenleTro AU v1.5.4")
            appendLine()
            appendLine("Free offline GPS map viewer for Australian outdoors.")
            appendLine()
            appendLine("Map Sources:")
            appendLine("- OpenStreetMap, OpenTopoMap, CyclOSM")
            appendLine("- GetLost Topo Australia, Open Hiking Map")
            appendLine("- Esri World Topo & Satellite")
            appendLine("- NSW Imagery, QLD Topo, TAS Topo")
            appendLine("- National Topo (Geoscience Australia)")
            appendLine()
            appendLine("Features:")
            appendLine("- 17,000+ bundled Australian trails")
            appendLine("- Waypoint categories (camp, water, firewood...)")
            appendLine("- GPS track recording with steps counter")
            appendLine("- Navigation arrow & HUD dashboard")
            appendLine("- Live compass navigation bearing")
            appendLine("- Metric & Imperial unit support")
            appendLine("- View saved tracks on map")
            appendLine("- Offline map download")
            appendLine("- GPX import/export")
            appendLine()
            appendLine("All map data is free and open source.")
        }
    }

    /**
     * Asks OfflineMapHelper for the raw cache size and passes it through its formatSize before
     * labelling it.
     */
    private fun updateCacheSize(tv: TextView) {
        val size = OfflineMapHelper.getCacheSize(this)
        tv.text = "Map cache: ${OfflineMapHelper.formatSize(size)}"
    }

    /**
     * Finishing returns to whichever screen started this one instead of navigating to a declared
     * parent.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
