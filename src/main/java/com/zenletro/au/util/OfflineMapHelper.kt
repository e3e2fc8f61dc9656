package com.zenletro.au.util

import android.content.Context
import java.io.File
import java.util.Locale
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.cachemanager.CacheManager
import org.osmdroid.tileprovider.modules.SqlTileWriter
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourcePolicyException
import org.osmdroid.views.MapView

/**
 * Offline tiles live in osmdroid's own tile cache (cache.db in the tile cache folder), so the map
 * shows downloaded tiles without a connection and Settings can measure and clear them.
 */
object OfflineMapHelper {

    /**
     * Downloads the tiles of the visible area for minZoom..maxZoom, clamped to the zoom levels
     * the tile source has, with osmdroid's CacheManager and no dialog of its own. onProgress gets
     * tiles handled so far and the total. Callbacks may arrive off the main thread.
     *
     * A source whose usage policy forbids bulk download, or any failure to start, is reported to
     * onError without downloading anything. A finished run with failed tiles reports "N tiles
     * failed".
     */
    fun downloadArea(
        context: Context,
        mapView: MapView,
        tileSource: ITileSource,
        minZoom: Int,
        maxZoom: Int,
        onProgress: (Int, Int) -> Unit,
        onComplete: () -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            if (tileSource !is OnlineTileSourceBase) {
                onError("${tileSource.name()} cannot be downloaded")
                return
            }
            // osmdroid 6.1.20 checks the policy only inside its background task, where the
            // exception would crash the app, so the check is made here first.
            if (!tileSource.tileSourcePolicy.acceptsBulkDownload()) {
                throw TileSourcePolicyException(
                    "This map layer does not allow bulk download. Choose another layer."
                )
            }

            val zoomMin = maxOf(minZoom, tileSource.minimumZoomLevel)
            val zoomMax = minOf(maxZoom, tileSource.maximumZoomLevel)
            if (zoomMin > zoomMax) {
                onError("This map layer has no tiles for zoom levels $minZoom - $maxZoom")
                return
            }

            val box = mapView.boundingBox
            val manager = CacheManager(tileSource, SqlTileWriter(), zoomMin, zoomMax)
            val total = manager.possibleTilesInArea(box, zoomMin, zoomMax)
            manager.downloadAreaAsyncNoUI(
                context, box, zoomMin, zoomMax,
                object : CacheManager.CacheManagerCallback {
                    override fun onTaskComplete() = onComplete()

                    override fun updateProgress(
                        progress: Int,
                        currentZoomLevel: Int,
                        fromZoom: Int,
                        toZoom: Int
                    ) = onProgress(progress, total)

                    override fun downloadStarted() {}

                    override fun setPossibleTilesInArea(count: Int) {}

                    override fun onTaskFailed(errors: Int) = onError("$errors tiles failed")
                }
            )
        } catch (e: Exception) {
            onError(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Total bytes of every file under the tile cache folder, or 0 when it does not exist.
     */
    fun getCacheSize(context: Context): Long {
        val dir = tileCacheDir(context)
        if (!dir.exists()) return 0L
        return dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    /**
     * Deletes everything in the tile cache folder, so getCacheSize reports 0 afterwards.
     */
    fun clearCache(context: Context) {
        val dir = tileCacheDir(context)
        if (File(dir, SqlTileWriter.DATABASE_FILENAME).exists()) {
            // The first SqlTileWriter of a process starts a cleanup thread that would reopen
            // cache.db after it is deleted. An emptied cache needs no cleanup.
            SqlTileWriter.setCleanupOnStart(false)
            // osmdroid shares one open database between its tile writers. It is emptied and
            // closed before the file goes, and the next writer opens a fresh one.
            SqlTileWriter().apply {
                purgeCache()
                refreshDb()
            }
        }
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }

    /**
     * "0 B", "512 B", "512 KB", "3.4 MB", "1.2 GB": KB without decimals, MB and GB with one.
     */
    fun formatSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> String.format(Locale.US, "%.0f KB", bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
        else -> String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024))
    }

    private fun tileCacheDir(context: Context): File =
        Configuration.getInstance().getOsmdroidTileCache(context)
}
