package com.zenletro.au.util

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy
import org.osmdroid.tileprovider.tilesource.XYTileSource

/**
 * Transparent trail layers drawn over the base map. The overlay_source preference stores the
 * ordinal plus one, with 0 meaning no overlay, so new entries go at the end.
 */
enum class OverlaySource(val displayName: String, val tileSource: OnlineTileSourceBase) {
    HIKING("Waymarked Trails Hiking", waymarkedTrails("WaymarkedHiking", "hiking")),
    CYCLING("Waymarked Trails Cycling", waymarkedTrails("WaymarkedCycling", "cycling")),
    MTB("Waymarked Trails MTB", waymarkedTrails("WaymarkedMTB", "mtb"))
}

/**
 * Waymarked Trails is run by volunteers and asks apps not to bulk download its tiles.
 */
private fun waymarkedTrails(name: String, layer: String): OnlineTileSourceBase =
    XYTileSource(
        name, 0, 18, 256, ".png",
        arrayOf("https://tile.waymarkedtrails.org/$layer/"),
        "© waymarkedtrails.org, © OpenStreetMap contributors",
        TileSourcePolicy(2, TileSourcePolicy.FLAG_NO_BULK or TileSourcePolicy.FLAG_NO_PREVENTIVE)
    )
