/*
 * Exercises the settings screen: clearing the tile cache after a confirmation, checking and saving
 * the stride length under a German locale, and the imperial switch, about text and up navigation.
 * stride reads the saved value with a default of 0, so 0 means nothing was saved.
 */
package com.zenletro.au

import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.*
import androidx.appcompat.app.AlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import com.zenletro.au.ui.settings.SettingsActivity
import com.zenletro.au.util.MapSource
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.modules.SqlTileWriter
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val stride get() = getApplication().getSharedPreferences("zenletro", 0).getFloat("stride_length", 0f)
    private fun start() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    @Before fun setUp() { Host.prepare() }
    @After fun tearDown() { Host.reset() }

    @Test
    fun clearEmptiesTheTileCacheAfterConfirming() {
        // A 3000-byte tile puts data in the cache, so the size text shows KB before clearing.
        SqlTileWriter().saveFile(MapSource.OPEN_TOPO.tileSource, 1L, ByteArray(3000).inputStream(), null)
        val a = start()
        val tv = a.findViewById<TextView>(R.id.tvCacheSize)
        assertTrue(tv.text.matches(Regex("Map cache: \\d+ KB")))
        a.findViewById<Button>(R.id.btnClearCache).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        Host.waitFor { tv.text.toString() == "Map cache: 0 B" }
        // Checks the cache directory itself, not only the text.
        assertEquals(0, Configuration.getInstance().getOsmdroidTileCache(a).list()!!.size)
    }

    @Test
    fun strideIsSavedOnlyWithinRange() {
        val def = Locale.getDefault()
        // German formatting writes decimals with a comma, so the field shows "0,75" and saving
        // must parse it.
        Locale.setDefault(Locale.GERMANY)
        try {
            val a = start()
            val et = a.findViewById<EditText>(R.id.etStrideLength)
            val save = a.findViewById<Button>(R.id.btnSaveStride)
            assertEquals("0,75", et.text.toString())
            // Saving the unchanged "0,75" stores 0.75; the getter's default of 0 shows that it was
            // written.
            save.performClick()
            // "2.5" is above the 2.0 limit and "abc" is no number. Each gets the range toast and
            // leaves the stored value alone.
            for (s in listOf("2.5", "abc")) {
                et.setText(s); save.performClick()
                assertEquals("Enter a value between 0.3 and 2.0 meters", ShadowToast.getTextOfLatestToast())
            }
            assertEquals(0.75f, stride)
            // A dot decimal is accepted under this locale too.
            et.setText("0.8"); save.performClick()
            assertEquals(0.8f, stride)
        } finally { Locale.setDefault(def) }
    }

    @Test
    fun imperialIsKeptAboutShownUpCloses() {
        val a = start()
        a.findViewById<SwitchMaterial>(R.id.switchImperial).performClick()
        assertTrue(a.findViewById<TextView>(R.id.tvAbout).text.startsWith("ZenleTro AU"))
        // Up navigation must both report that it was handled and finish the screen.
        assertTrue(a.onSupportNavigateUp() && a.isFinishing)
        // A fresh activity reads the switch state back from storage.
        assertTrue(start().findViewById<SwitchMaterial>(R.id.switchImperial).isChecked)
    }
}
