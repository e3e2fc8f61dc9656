package com.zenletro.au

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.zenletro.au.ui.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.TilesOverlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The start (README): launches the app as a launcher does, in its host Robolectric, with the
 * stand-ins serving, then saves a screenshot of the map screen and says what it shows. Not a test:
 * the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Host.prepare()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        val map = Robolectric.buildActivity(Class.forName(shadowOf(splash).nextStartedActivity.component!!.className)
            .asSubclass(android.app.Activity::class.java)).setup().get()
        Host.waitFor { ShadowToast.getTextOfLatestToast()?.endsWith("trails loaded") == true }

        // osmdroid asks for tiles while it draws: the screen is drawn until they have arrived.
        val root = map.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        repeat(40) { root.draw(Canvas(bitmap)); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        root.draw(Canvas(bitmap))
        val out = File("target/start/map.png").absoluteFile.apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val mapView = map.findViewById<MapView>(R.id.mapView)
        println("ZenleTro AU started: ${map.javaClass.simpleName} after ${splash.javaClass.simpleName}")
        println("screenshot: ${out.path}")
        println("${ShadowToast.getTextOfLatestToast()}; map source: ${mapView.tileProvider.tileSource.name()}; " +
            "overlays: ${mapView.overlays.map { it.javaClass.simpleName }}; trail overlays: ${mapView.overlays.count { it is TilesOverlay }}")
    }
}
