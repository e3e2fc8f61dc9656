package com.zenletro.au.util

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.MapTileIndex

/**
 * Base maps in the order of the layer dialog. The ordinal is stored in the map_source preference,
 * so new entries go at the end.
 *
 * Each tile source's TileSourcePolicy decides whether OfflineMapHelper may bulk download it: the
 * OpenStreetMap and CyclOSM community servers forbid it, the others allow it.
 */
enum class MapSource(val displayName: String, val tileSource: OnlineTileSourceBase) {
    OSM("OpenStreetMap", TileSourceFactory.MAPNIK),
    OPEN_TOPO("OpenTopoMap", TileSourceFactory.OpenTopo),
    CYCLOSM(
        "CyclOSM",
        XYTileSource(
            "CyclOSM", 0, 20, 256, ".png",
            arrayOf(
                "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/",
                "https://b.tile-cyclosm.openstreetmap.fr/cyclosm/",
                "https://c.tile-cyclosm.openstreetmap.fr/cyclosm/"
            ),
            "© OpenStreetMap contributors, CyclOSM",
            // OpenStreetMap France applies the same terms as the OSMF tile servers.
            TileSourcePolicy(
                2,
                TileSourcePolicy.FLAG_NO_BULK or TileSourcePolicy.FLAG_NO_PREVENTIVE or
                    TileSourcePolicy.FLAG_USER_AGENT_MEANINGFUL or
                    TileSourcePolicy.FLAG_USER_AGENT_NORMALIZED
            )
        )
    ),
    GETLOST_TOPO(
        "GetLost Topo Australia",
        XYTileSource(
            "GetLostTopoAU", 0, 16, 256, ".jpg",
            arrayOf("https://live.getlost.com.au/"),
            "© GetLost Maps, © OpenStreetMap contributors",
            TileSourcePolicy(2, 0)
        )
    ),
    OPEN_HIKING(
        "Open Hiking Map",
        XYTileSource(
            "OpenHikingMap", 0, 18, 256, ".png",
            arrayOf("https://maps.refuges.info/hiking/"),
            "© OpenStreetMap contributors, refuges.info",
            TileSourcePolicy(2, 0)
        )
    ),
    ESRI_TOPO(
        "Esri World Topo",
        ArcGisTileSource(
            "EsriWorldTopo", 19, ".jpg",
            "https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/",
            "Esri, HERE, Garmin, © OpenStreetMap contributors, and the GIS user community"
        )
    ),
    ESRI_SATELLITE(
        "Esri Satellite",
        ArcGisTileSource(
            "EsriWorldImagery", 19, ".jpg",
            "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/",
            "Esri, Maxar, Earthstar Geographics, and the GIS user community"
        )
    ),
    NSW_IMAGERY(
        "NSW Imagery",
        ArcGisTileSource(
            "NSWImagery", 19, ".jpg",
            "https://maps.six.nsw.gov.au/arcgis/rest/services/public/NSW_Imagery/MapServer/tile/",
            "© Spatial Services NSW"
        )
    ),
    QLD_TOPO(
        "QLD Topo",
        ArcGisTileSource(
            "QLDTopo", 18, ".png",
            "https://spatial-gis.information.qld.gov.au/arcgis/rest/services/Basemaps/QldMap_Topo/MapServer/tile/",
            "© State of Queensland"
        )
    ),
    TAS_TOPO(
        "TAS Topo",
        ArcGisTileSource(
            "TASTopo", 18, ".png",
            "https://services.thelist.tas.gov.au/arcgis/rest/services/Basemaps/Topographic/MapServer/tile/",
            "© State of Tasmania (theLIST)"
        )
    ),
    NATIONAL_TOPO(
        "National Topo (Geoscience Australia)",
        ArcGisTileSource(
            "GANationalTopo", 16, ".png",
            "https://services.ga.gov.au/gis/rest/services/NationalBaseMap/MapServer/tile/",
            "© Commonwealth of Australia (Geoscience Australia)"
        )
    );

    companion object {
        /**
         * A stored ordinal that no longer names an entry falls back to OpenStreetMap.
         */
        fun fromOrdinal(i: Int): MapSource = entries.getOrElse(i) { OSM }
    }
}

/**
 * ArcGIS MapServer tile caches put the row before the column: .../MapServer/tile/{z}/{y}/{x},
 * with no file extension. The ending given is used only for the cache file name.
 */
private class ArcGisTileSource(
    name: String,
    maxZoom: Int,
    imageEnding: String,
    url: String,
    copyright: String
) : XYTileSource(name, 0, maxZoom, 256, imageEnding, arrayOf(url), copyright, TileSourcePolicy(2, 0)) {

    override fun getTileURLString(pMapTileIndex: Long): String =
        baseUrl + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex) +
            "/" + MapTileIndex.getX(pMapTileIndex)
}
