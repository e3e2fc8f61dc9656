/*
 * Runs the main map screen: an osmdroid map with a chosen base layer and optional trail tile
 * overlay, the user's position, waypoint markers, bundled and Overpass trails, track recording
 * through a bound TrackingService, navigation toward a chosen point, GPX import and export, place
 * search and offline tile download. onCreate wires the views, builds the map, asks for location
 * permission, starts observing waypoints, loads bundled trails and binds the service; onResume and
 * onPause pair the map, the edge animation and the rotation sensor. Each location passed to
 * onTrackingLocation extends the red recording line and refreshes the HUD in metric or imperial
 * units. The preferences file "zenletro" is shared state across the screen, and the HUD stays
 * visible while either a recording or navigation is active.
 */
package com.zenletro.au.ui.map

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zenletro.au.R
import com.zenletro.au.data.model.Track
import com.zenletro.au.data.model.TrackPoint
import com.zenletro.au.data.model.Waypoint
import com.zenletro.au.data.repository.TrailRepository
import com.zenletro.au.ui.settings.SettingsActivity
import com.zenletro.au.ui.tracks.TrackListActivity
import com.zenletro.au.ui.waypoints.WaypointListActivity
import com.zenletro.au.util.FormatHelper
import com.zenletro.au.util.GpxHelper
import com.zenletro.au.util.LocationHelper
import com.zenletro.au.util.MapSource
import com.zenletro.au.util.OfflineMapHelper
import com.zenletro.au.util.OverlaySource
import com.zenletro.au.util.OverpassTrailFetcher
import com.zenletro.au.util.TrackingService
import com.zenletro.au.util.TrailDataManager

import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.ScaleBarOverlay
import org.osmdroid.views.overlay.TilesOverlay
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

/**
 * Keeps every view and helper in fields because sensor, service, dialog and coroutine callbacks
 * reach them long after onCreate; a lateinit field throws if read before onCreate assigns it.
 */
class MapActivity : AppCompatActivity() {

    private lateinit var mapView: MapView
    private lateinit var fabMyLocation: FloatingActionButton
    private lateinit var fabRecord: FloatingActionButton
    private lateinit var tvCoords: TextView
    /**
     * internal rather than private so code in this module outside the class can reach it;
     * repository and refreshTrailsOnMap are internal in the same way.
     */
    internal lateinit var tvStats: TextView
    private lateinit var bottomSheet: View
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>

    internal lateinit var repository: TrailRepository
    private lateinit var locationHelper: LocationHelper
    /**
     * Null until onServiceConnected delivers the binder and again after onServiceDisconnected, so
     * every use goes through ?. and a null service makes the record button start rather than stop.
     */
    private var trackingService: TrackingService? = null
    /**
     * Decides whether onDestroy calls unbindService, which throws IllegalArgumentException for a
     * connection that is not bound.
     */
    private var serviceBound = false
    /**
     * Created once by enableMyLocation; being non-null is the guard that stops a later permission
     * grant from adding a second location overlay.
     */
    private var myLocationOverlay: MyLocationNewOverlay? = null
    /**
     * Red line of the recording in progress; set by startRecording and rebuilt from stored points
     * when the activity reconnects to a service that is already tracking.
     */
    private var currentTrackOverlay: Polyline? = null
    /**
     * Markers currently on the map for waypoints, kept so the next waypoint emission can remove
     * exactly these before adding the new set.
     */
    private val waypointMarkers = mutableListOf<Marker>()

    private lateinit var compassOverlay: CompassOverlay
    private lateinit var sensorManager: SensorManager
    /**
     * Null on devices without a rotation-vector sensor; onResume then registers no listener and
     * the navigation arrow gets no bearing from the compass.
     */
    private var rotationSensor: Sensor? = null

    private lateinit var terrainEdgeView: TrailTerrainEdgeView
    private lateinit var hudContainer: View
    private lateinit var tvSpeedValue: TextView
    private lateinit var tvSpeedUnit: TextView
    private lateinit var tvAltValue: TextView
    private lateinit var tvAltUnit: TextView
    private lateinit var tvDistValue: TextView
    private lateinit var tvDistUnit: TextView
    private lateinit var tvTimeValue: TextView
    private lateinit var tvStepsValue: TextView
    private lateinit var cardNavTarget: View
    private lateinit var tvNavTarget: TextView
    private lateinit var tvNavDistance: TextView
    /**
     * Created on the first startNavigation and reused after that; cancelling only deactivates it.
     */
    private var navigationArrow: NavigationArrowOverlay? = null
    /**
     * Non-null only while navigation is active; onTrackingLocation updates the distance text only
     * then, and updateRecordingUI keeps the HUD shown because of it.
     */
    private var navDestination: GeoPoint? = null
    private var navDestName: String? = null
    private var savedTrackOverlay: Polyline? = null

    private lateinit var trailDataManager: TrailDataManager
    private var showBundledTrails = true
    /**
     * Tile overlay for the chosen trail overlay source, kept so that switching sources or choosing
     * None can remove it.
     */
    private var trailOverlay: TilesOverlay? = null
    /**
     * Polylines from the last non-empty Overpass fetch, replaced as a whole by the next one.
     */
    private var overpassTrailOverlay: FolderOverlay? = null
    private val overpassFetcher = OverpassTrailFetcher()

    /**
     * Its ordinal is the value stored under map_source and preselected in the layer dialog.
     */
    private var currentMapSource = MapSource.OSM

    /**
     * Scratch arrays reused on every sensor event, so no arrays are allocated per event.
     */
    private val compassRotMatrix = FloatArray(9)
    private val compassOrientation = FloatArray(3)
    private val compassListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
                SensorManager.getRotationMatrixFromVector(compassRotMatrix, event.values)
                SensorManager.getOrientation(compassRotMatrix, compassOrientation)
                // getOrientation gives the azimuth in radians within -π..π, so in degrees it lies
                // in -180..180.
                val azimuth = Math.toDegrees(compassOrientation[0].toDouble()).toFloat()
                // Maps the signed angle into 0..360: -90 gives 270 % 360 = 270, and 45 gives 405 %
                // 360 = 45.
                val bearing = (azimuth + 360f) % 360f
                // Only an active arrow is updated, and only then is the map redrawn, so the sensor
                // causes no redraws while nothing is being navigated to.
                navigationArrow?.let {
                    if (it.isActive) {
                        it.setUserBearing(bearing)
                        mapView.invalidate()
                    }
                }
            }
        }
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast relies on the service returning a TrackingService.TrackingBinder; any other
            // binder throws ClassCastException.
            val binder = service as TrackingService.TrackingBinder
            trackingService = binder.service
            serviceBound = true
            // Handles connecting to a service that is already recording, for example after the
            // activity is recreated: the record button, HUD and line must be restored.
            if (trackingService?.isTracking == true) {
                updateRecordingUI(true)
                // A recreated activity has no track line yet: it is drawn from the stored points
                // and the new fixes extend it.
                if (currentTrackOverlay == null) {
                    val line = newTrackLine()
                    currentTrackOverlay = line
                    mapView.overlays.add(line)
                    lifecycleScope.launch {
                        val stored = repository.getTrackPoints(binder.service.trackId)
                        // Stored points go first and any points the new line received while the
                        // query ran are appended after them, so none are lost or reordered.
                        line.setPoints(stored.map { GeoPoint(it.latitude, it.longitude) } + line.actualPoints)
                        mapView.invalidate()
                    }
                }
                // Replaces the service's location callback with one built around this activity
                // instance.
                trackingService?.onLocationUpdate = ServiceLocationHandler(this@MapActivity)
            }
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            // Bound state is cleared so onDestroy will not call unbindService for a connection
            // that has gone.
            serviceBound = false
            trackingService = null
        }
    }

    private val locationPermissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            enableMyLocation()
        }
    }

    private val gpxImportLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let { importGpx(it) }
    }

    private val gpxExportLauncher = registerForActivityResult(
        // activity 1.3 has no CreateDocument(mimeType): the type is set on its intent instead.
        object : ActivityResultContracts.CreateDocument() {
            override fun createIntent(context: Context, input: String) =
                super.createIntent(context, input).setType("application/gpx+xml")
        }
    ) { uri ->
        uri?.let { exportGpx(it) }
    }

    private val waypointListLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // A result that carries no data intent is ignored.
            val data = result.data ?: return@registerForActivityResult
            val lat = data.getDoubleExtra("nav_lat", 0.0)
            val lon = data.getDoubleExtra("nav_lon", 0.0)
            val name = data.getStringExtra("nav_name") ?: "Waypoint"
            // Both extras default to 0.0, so a point at exactly 0,0 is read as no destination; lat
            // -33.8 with lon 0.0 still starts navigation.
            if (lat != 0.0 || lon != 0.0) {
                val geo = GeoPoint(lat, lon)
                mapView.controller.animateTo(geo)
                mapView.controller.setZoom(16.0)
                startNavigation(geo, name)
            }
        }
    }

    private val trackListLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // -1 stands for no id both when the extra is missing and when the data is null; only
            // positive ids are shown.
            val trackId = result.data?.getLongExtra("show_track_id", -1L) ?: -1L
            if (trackId > 0) showSavedTrack(trackId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tile servers refuse osmdroid's default user agent, so the app names itself.
        Configuration.getInstance().userAgentValue = packageName
        setContentView(R.layout.activity_map)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        val titleView = layoutInflater.inflate(R.layout.toolbar_title, toolbar, false)
        toolbar.addView(titleView)
        animateToolbarEntrance(titleView)

        repository = TrailRepository(this)
        locationHelper = LocationHelper(this)

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        mapView = findViewById(R.id.mapView)
        fabMyLocation = findViewById(R.id.fabMyLocation)
        fabRecord = findViewById(R.id.fabRecord)
        tvCoords = findViewById(R.id.tvCoords)
        tvStats = findViewById(R.id.tvStats)
        bottomSheet = findViewById(R.id.bottomSheet)
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

        terrainEdgeView = findViewById(R.id.terrainEdgeView)
        hudContainer = findViewById(R.id.hudContainer)
        tvSpeedValue = findViewById(R.id.tvSpeedValue)
        tvSpeedUnit = findViewById(R.id.tvSpeedUnit)
        tvAltValue = findViewById(R.id.tvAltValue)
        tvAltUnit = findViewById(R.id.tvAltUnit)
        tvDistValue = findViewById(R.id.tvDistValue)
        tvDistUnit = findViewById(R.id.tvDistUnit)
        tvTimeValue = findViewById(R.id.tvTimeValue)
        tvStepsValue = findViewById(R.id.tvStepsValue)
        cardNavTarget = findViewById(R.id.cardNavTarget)
        tvNavTarget = findViewById(R.id.tvNavTarget)
        tvNavDistance = findViewById(R.id.tvNavDistance)
        findViewById<View>(R.id.btnCancelNav).setOnClickListener { cancelNavigation() }

        trailDataManager = TrailDataManager(this)

        // setupMap runs before the listeners, the permission request and the loaders, all of which
        // add overlays to or move the map it prepares.
        setupMap()
        setupClickListeners()
        requestLocationPermission()
        loadWaypoints()
        loadBundledTrails()

        val intent = Intent(this, TrackingService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running, so reopening the screen
        // during a recording reconnects and onServiceConnected restores the recording UI.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun animateToolbarEntrance(view: View) {
        // The start values are set before the animation so the title is not drawn at full size
        // during the 200 ms start delay.
        view.alpha = 0f
        view.scaleX = 0.85f
        view.scaleY = 0.85f

        val alphaAnim = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).apply {
            duration = 500
        }
        val scaleXAnim = ObjectAnimator.ofFloat(view, View.SCALE_X, 0.85f, 1f).apply {
            duration = 600
        }
        val scaleYAnim = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.85f, 1f).apply {
            duration = 600
        }

        AnimatorSet().apply {
            playTogether(alphaAnim, scaleXAnim, scaleYAnim)
            startDelay = 200
            // An overshoot tension of 1.2 lets the scale pass slightly beyond 1 before settling
            // back to it.
            interpolator = OvershootInterpolator(1.2f)
            start()
        }
    }

    private fun setupMap() {
        mapView.setMultiTouchControls(true)
        mapView.setTileSource(currentMapSource.tileSource)
        mapView.controller.setZoom(5.0)
        // Initial view before any location is known; the min and max limit pinch zoom to 3..19.
        mapView.controller.setCenter(GeoPoint(-25.2744, 133.7751))
        mapView.minZoomLevel = 3.0
        mapView.maxZoomLevel = 19.0

        val scaleBar = ScaleBarOverlay(mapView)
        scaleBar.setAlignBottom(true)
        scaleBar.setAlignRight(true)
        mapView.overlays.add(scaleBar)

        compassOverlay = CompassOverlay(this, InternalCompassOrientationProvider(this), mapView)
        compassOverlay.enableCompass()
        mapView.overlays.add(compassOverlay)

        val mapEventsOverlay = MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean = false
            override fun longPressHelper(p: GeoPoint?): Boolean {
                p?.let { showAddWaypointDialog(it) }
                return true
            }
        })
        // Index 0 puts the event receiver beneath every later overlay; osmdroid hands touch events
        // to overlays from the top down, so markers get their taps before this long-press handler.
        mapView.overlays.add(0, mapEventsOverlay)

        // Updates the coordinate readout while the map is dragged and on release, and returns
        // false so the map still handles the gesture.
        mapView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_MOVE || event.action == MotionEvent.ACTION_UP) {
                val center = mapView.mapCenter
                tvCoords.text = FormatHelper.formatCoordinate(center.latitude, center.longitude)
            }
            false
        }

        // The same preferences file holds map_source, overlay_source, use_imperial and
        // stride_length for this screen.
        val prefs = getSharedPreferences("zenletro", MODE_PRIVATE)
        val savedSource = prefs.getInt("map_source", 0)
        // Re-applies the saved base map; switchMapSource also writes the same value back.
        switchMapSource(MapSource.fromOrdinal(savedSource))

        val savedOverlay = prefs.getInt("overlay_source", 0)
        // overlay_source 0 means none and n means OverlaySource.entries[n - 1]: a stored 2 selects
        // the second entry, and a value above the entry count is ignored.
        if (savedOverlay > 0 && savedOverlay <= OverlaySource.entries.size) {
            val source = OverlaySource.entries[savedOverlay - 1]
            val tileProvider = MapTileProviderBasic(this, source.tileSource)
            val overlay = TilesOverlay(tileProvider, this)
            // Transparent loading colours leave the base map visible while overlay tiles are still
            // loading.
            overlay.loadingBackgroundColor = Color.TRANSPARENT
            overlay.loadingLineColor = Color.TRANSPARENT
            trailOverlay = overlay
            mapView.overlays.add(overlay)
        }
    }

    private fun setupClickListeners() {
        fabMyLocation.setOnClickListener {
            // Before the first location arrives myLocation is null and the button does nothing.
            if (locationHelper.hasPermission()) {
                myLocationOverlay?.myLocation?.let { loc ->
                    mapView.controller.animateTo(loc)
                    mapView.controller.setZoom(16.0)
                }
            } else {
                requestLocationPermission()
            }
        }

        fabRecord.setOnClickListener {
            if (trackingService?.isTracking == true) {
                stopRecording()
            } else {
                startRecording()
            }
        }
    }

    private fun requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            // Both permissions are requested so the user may choose approximate location, but only
            // fine location is checked here and in the callback.
            locationPermissionRequest.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ))
        } else {
            enableMyLocation()
        }
    }

    private fun enableMyLocation() {
        // Returns early when the overlay exists, so repeated calls add at most one location
        // overlay.
        if (myLocationOverlay != null) return
        val provider = GpsMyLocationProvider(this)
        myLocationOverlay = MyLocationNewOverlay(provider, mapView).apply {
            enableMyLocation()
            // Follow mode keeps the map centred on the user's position until the user pans it.
            enableFollowLocation()
            setDirectionIcon(createBlackDirectionBitmap())
        }
        mapView.overlays.add(myLocationOverlay)
        // Moves to the last known position at zoom 14 straight away instead of waiting for a new
        // location; a null result leaves the view unchanged.
        locationHelper.getLastLocation { loc ->
            loc?.let {
                mapView.controller.animateTo(GeoPoint(it.latitude, it.longitude))
                mapView.controller.setZoom(14.0)
            }
        }
    }

    private fun createBlackDirectionBitmap(): Bitmap {
        val density = resources.displayMetrics.density
        // A 52 dp square in pixels: at density 2.0 that is 104 px.
        val sizePx = (52 * density).toInt()
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.FILL
        }
        val s = sizePx.toFloat()
        // An arrow pointing up: tip at top centre, outer corners 88% down, and a notch 65% down on
        // the centre line; with s = 104 the tip is at (52, 0) and the notch at (52, 67.6).
        val path = Path().apply {
            moveTo(s * 0.50f, 0f)
            lineTo(s * 0.88f, s * 0.88f)
            lineTo(s * 0.50f, s * 0.65f)
            lineTo(s * 0.12f, s * 0.88f)
            close()
        }
        canvas.drawPath(path, paint)
        return bmp
    }

    private fun switchMapSource(source: MapSource) {
        currentMapSource = source
        mapView.setTileSource(source.tileSource)
        mapView.invalidate()
        // Persists the ordinal so setupMap restores the same base map the next time the screen
        // opens.
        getSharedPreferences("zenletro", MODE_PRIVATE).edit()
            .putInt("map_source", source.ordinal).apply()
    }

    private fun showMapLayerDialog() {
        // Names are built from the entries in order, so a dialog index equals the MapSource
        // ordinal, both for preselection and for the choice.
        val names = MapSource.entries.map { it.displayName }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Base Map")
            .setSingleChoiceItems(names, currentMapSource.ordinal) { dialog, which ->
                switchMapSource(MapSource.fromOrdinal(which))
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showOverlayDialog() {
        // None sits at index 0, so a dialog index is the number stored under overlay_source:
        // picking index 1 builds OverlaySource.entries[0].
        val names = arrayOf("None") + OverlaySource.entries.map { it.displayName }
        val prefs = getSharedPreferences("zenletro", MODE_PRIVATE)
        val current = prefs.getInt("overlay_source", 0)
        AlertDialog.Builder(this)
            .setTitle("Trail Overlay")
            .setSingleChoiceItems(names, current) { dialog, which ->
                trailOverlay?.let { mapView.overlays.remove(it); it.onDetach(mapView) }
                // The old overlay is removed and detached before any new one is built, so at most
                // one trail tile overlay is on the map; with None the step ends here.
                trailOverlay = null
                if (which > 0) {
                    val source = OverlaySource.entries[which - 1]
                    val tileProvider = MapTileProviderBasic(this, source.tileSource)
                    val overlay = TilesOverlay(tileProvider, this)
                    overlay.loadingBackgroundColor = Color.TRANSPARENT
                    overlay.loadingLineColor = Color.TRANSPARENT
                    trailOverlay = overlay
                    mapView.overlays.add(overlay)
                }
                prefs.edit().putInt("overlay_source", which).apply()
                mapView.invalidate()
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun loadBundledTrails() {
        lifecycleScope.launch {
            // Runs in lifecycleScope, so it is cancelled if the activity is destroyed before the
            // trails finish loading.
            trailDataManager.loadTrails()
            val count = trailDataManager.getTrailCount()
            runOnUiThread {
                Toast.makeText(this@MapActivity, "$count trails loaded", Toast.LENGTH_SHORT).show()
                refreshTrailsOnMap()
                // The map listener is added only after the first refresh, once the trail data has
                // loaded.
                mapView.addMapListener(LoadBundledTrailsListener(this@MapActivity))
            }
        }
    }

    internal fun refreshTrailsOnMap() {
        // Does nothing while the bundled trails are switched off or have not finished loading.
        if (!showBundledTrails || !trailDataManager.isLoaded()) return
        val level = mapView.zoomLevelDouble
        // Below zoom 8 the bundled trail overlay is taken off; from 8 the trails in view are
        // shown, and from 12 Overpass trails are fetched as well, so zoom 10 shows bundled trails
        // only and zoom 13 shows both.
        if (level < 8) {
            trailDataManager.getTrailOverlay()?.let { mapView.overlays.remove(it) }
            mapView.invalidate()
            return
        }
        trailDataManager.showTrailsInBounds(mapView, mapView.boundingBox, level)
        mapView.invalidate()

        if (level >= 12) {
            // The bounds are captured now, so the fetch covers the view at request time even if
            // the map moves meanwhile.
            val bounds = mapView.boundingBox
            lifecycleScope.launch {
                val trails = overpassFetcher.fetchTrails(bounds)
                // An empty result leaves the previous Overpass overlay on the map.
                if (trails.isNotEmpty()) {
                    runOnUiThread {
                        overpassTrailOverlay?.let { mapView.overlays.remove(it) }
                        val folder = FolderOverlay()
                        for (trail in trails) {
                            // A trail may have several segments, and each one becomes its own
                            // polyline titled with the trail's name.
                            for (seg in trail.coordinates) {
                                val polyline = Polyline().apply {
                                    setPoints(seg)
                                    // A half-transparent green so base map detail stays visible
                                    // beneath the trail.
                                    outlinePaint.color = Color.parseColor("#804CAF50")
                                    outlinePaint.strokeWidth = 3f
                                    outlinePaint.strokeCap = Paint.Cap.ROUND
                                    outlinePaint.isAntiAlias = true
                                    title = trail.name
                                }
                                folder.add(polyline)
                            }
                        }
                        overpassTrailOverlay = folder
                        mapView.overlays.add(folder)
                        mapView.invalidate()
                    }
                }
            }
        }
    }

    private fun loadWaypoints() {
        // observe ties the observer to this activity's lifecycle; every emission rebuilds all
        // markers from the full list.
        repository.getAllWaypoints().observe(this, LiveDataObserver { value ->
            @Suppress("UNCHECKED_CAST")
            val waypoints = value as List<Waypoint>
            // Old markers are removed first so deleted or edited waypoints do not stay on the map.
            waypointMarkers.forEach { mapView.overlays.remove(it) }
            waypointMarkers.clear()

            for (wpt in waypoints) {
                val marker = Marker(mapView).apply {
                    position = GeoPoint(wpt.latitude, wpt.longitude)
                    title = "[${wpt.category}] ${wpt.name}"
                    // An empty description falls back to a prompt about navigating.
                    snippet = if (wpt.description.isNotEmpty()) wpt.description else "Tap to navigate"
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    // The click shows the info window and asks before navigating; returning true
                    // consumes the tap.
                    setOnMarkerClickListener { marker, _ ->
                        marker.showInfoWindow()
                        AlertDialog.Builder(this@MapActivity)
                            .setTitle(wpt.name)
                            .setMessage("Navigate to this waypoint?")
                            .setPositiveButton("Navigate") { _, _ ->
                                startNavigation(marker.position, wpt.name)
                            }
                            .setNegativeButton("Cancel", null)
                            .show()
                        true
                    }
                }
                waypointMarkers.add(marker)
                mapView.overlays.add(marker)
            }
            mapView.invalidate()
        })
    }

    private fun showAddWaypointDialog(point: GeoPoint) {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
        }
        val nameInput = EditText(this).apply { hint = "Waypoint name" }
        layout.addView(nameInput)
        val descInput = EditText(this).apply {
            hint = "Description (optional)"
            setPadding(paddingLeft, 16, paddingRight, paddingBottom)
        }
        layout.addView(descInput)
        val categories = Waypoint.CATEGORIES
        // Mutable holder shared by the spinner listener and the Save handler; it starts at 0, the
        // first category, until a selection is reported.
        val selectedCategory = Ref.IntRef()
        val spinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@MapActivity, android.R.layout.simple_spinner_dropdown_item, categories)
            setPadding(paddingLeft, 16, paddingRight, paddingBottom)
            onItemSelectedListener = CategorySpinnerListener(selectedCategory)
        }
        layout.addView(spinner)

        AlertDialog.Builder(this)
            .setTitle("Add Waypoint")
            .setMessage(FormatHelper.formatCoordinate(point.latitude, point.longitude))
            .setView(layout)
            .setPositiveButton("Save", DialogClickListener(nameInput, descInput, categories, selectedCategory, this, point))
            .setNeutralButton("Navigate Here") { _, _ ->
                val name = nameInput.text.toString().ifEmpty { "Target" }
                // Navigates without saving anything; an empty name is shown as Target.
                startNavigation(point, name)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun startRecording() {
        // Without permission, recording does not start: the permission is requested and the user
        // must press the button again.
        if (!locationHelper.hasPermission()) {
            requestLocationPermission()
            return
        }

        lifecycleScope.launch {
            // The track row is inserted first so its id exists before the service is told to
            // record into it; the name carries the start time.
            val trackId = repository.insertTrack(
                Track(name = "Track ${FormatHelper.formatDateTime(System.currentTimeMillis())}", isRecording = true)
            )
            val intent = Intent(this@MapActivity, TrackingService::class.java)
            // Starting it as a foreground service lets recording go on when the activity is gone,
            // and binding gives direct access to it.
            ContextCompat.startForegroundService(this@MapActivity, intent)
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            // The 500 ms delay gives the bind time to deliver the service before tracking, the
            // location callback and the record UI are set.
            mapView.postDelayed({
                trackingService?.startTracking(trackId)
                trackingService?.onLocationUpdate = RecordingLocationHandler(this@MapActivity)
                updateRecordingUI(true)
            }, 500)

            // The new red line replaces the reference to any earlier one.
            currentTrackOverlay = newTrackLine()
            mapView.overlays.add(currentTrackOverlay)
        }
    }

    private fun newTrackLine() = Polyline().apply {
        outlinePaint.color = Color.RED
        outlinePaint.strokeWidth = 6f
    }

    private fun stopRecording() {
        // Stopping goes through the service; the red line stays on the map as it was drawn.
        trackingService?.stopTracking()
        updateRecordingUI(false)
        Toast.makeText(this, "Track saved", Toast.LENGTH_SHORT).show()
    }

    internal fun onTrackingLocation(loc: Location) {
        // runOnUiThread runs the block at once on the main thread and posts it otherwise, so
        // callers may deliver locations from any thread.
        runOnUiThread {
            currentTrackOverlay?.addPoint(GeoPoint(loc.latitude, loc.longitude))
            val userGeo = GeoPoint(loc.latitude, loc.longitude)
            navigationArrow?.setUserLocation(userGeo)
            navDestination?.let { dest ->
                val imperial = isImperial()
                navigationArrow?.setUseImperial(imperial)
                tvNavDistance.text = FormatHelper.formatDistance(userGeo.distanceToAsDouble(dest), imperial)
            }
            mapView.invalidate()

            trackingService?.let { svc ->
                val elapsed = System.currentTimeMillis() - svc.startTime
                val imperial = isImperial()

                if (imperial) {
                    // Location.speed is in m/s: 10 m/s shows as 22.4 mph or as 36.0 km/h.
                    tvSpeedValue.text = String.format("%.1f", loc.speed * 2.23694f)
                    tvSpeedUnit.text = "mph"
                } else {
                    tvSpeedValue.text = String.format("%.1f", loc.speed * 3.6f)
                    tvSpeedUnit.text = "km/h"
                }

                if (imperial) {
                    // Altitude is in metres: 100 m shows as 328 ft.
                    tvAltValue.text = String.format("%.0f", loc.altitude * 3.28084)
                    tvAltUnit.text = "ft alt"
                } else {
                    tvAltValue.text = String.format("%.0f", loc.altitude)
                    tvAltUnit.text = "m alt"
                }

                if (imperial) {
                    // Below one mile the distance shows in feet: 1000 m is 3281 ft, while 2000 m
                    // is 6562 ft and shows as 1.24 mi.
                    val feet = svc.totalDistance * 3.28084
                    if (feet >= 5280) {
                        tvDistValue.text = String.format("%.2f", feet / 5280)
                        tvDistUnit.text = "mi"
                    } else {
                        tvDistValue.text = String.format("%.0f", feet)
                        tvDistUnit.text = "ft"
                    }
                } else {
                    // Metric switches to kilometres at 1000 m: 850 m shows as 850 m, and 1500 m
                    // shows as 1.50 km.
                    if (svc.totalDistance >= 1000) {
                        tvDistValue.text = String.format("%.2f", svc.totalDistance / 1000)
                        tvDistUnit.text = "km"
                    } else {
                        tvDistValue.text = String.format("%.0f", svc.totalDistance)
                        tvDistUnit.text = "m"
                    }
                }

                tvTimeValue.text = FormatHelper.formatDuration(elapsed)
                // Steps are estimated from distance and the stride setting, not counted: 3000 m at
                // a 0.75 m stride gives 4,000.
                tvStepsValue.text = formatSteps(distanceToSteps(svc.totalDistance))

                // Each update during a recording shows the HUD and hides the plain stats text.
                hudContainer.visibility = View.VISIBLE
                tvStats.visibility = View.GONE
            }
        }
    }

    private fun startNavigation(destination: GeoPoint, name: String) {
        navDestination = destination
        navDestName = name

        // The arrow overlay is added once and reused for later destinations.
        if (navigationArrow == null) {
            navigationArrow = NavigationArrowOverlay().also { mapView.overlays.add(it) }
        }

        val imperial = isImperial()
        navigationArrow?.let {
            it.setDestination(destination)
            it.setUseImperial(imperial)
            it.setActive(true)
        }

        cardNavTarget.visibility = View.VISIBLE
        tvNavTarget.text = name
        hudContainer.visibility = View.VISIBLE

        // Fills in the distance from the last known location straight away; later updates come
        // through onTrackingLocation.
        locationHelper.getLastLocation { loc ->
            loc?.let {
                val userGeo = GeoPoint(it.latitude, it.longitude)
                navigationArrow?.setUserLocation(userGeo)
                tvNavDistance.text = FormatHelper.formatDistance(userGeo.distanceToAsDouble(destination), imperial)
                mapView.invalidate()
            }
        }

        Toast.makeText(this, "Navigating to $name", Toast.LENGTH_SHORT).show()
    }

    private fun cancelNavigation() {
        navDestination = null
        navDestName = null
        navigationArrow?.setActive(false)
        cardNavTarget.visibility = View.GONE
        // The HUD stays while a recording runs; updateRecordingUI(false) keeps it while navigation
        // is active, the mirror rule.
        if (trackingService?.isTracking != true) {
            hudContainer.visibility = View.GONE
        }
        mapView.invalidate()
    }

    private fun updateRecordingUI(recording: Boolean) {
        if (recording) {
            fabRecord.setImageResource(R.drawable.ic_stop)
            fabRecord.backgroundTintList =
                ContextCompat.getColorStateList(this, R.color.recording_red)
            hudContainer.visibility = View.VISIBLE
        } else {
            fabRecord.setImageResource(R.drawable.ic_record)
            fabRecord.backgroundTintList =
                ContextCompat.getColorStateList(this, R.color.primary)
            tvStats.visibility = View.GONE
            // The HUD stays while a navigation destination is set.
            if (navDestination == null) {
                hudContainer.visibility = View.GONE
            }
        }
    }

    private fun showSavedTrack(trackId: Long) {
        lifecycleScope.launch {
            val points = repository.getTrackPoints(trackId)
            // With no points nothing is drawn and any saved track already shown stays.
            if (points.isEmpty()) {
                Toast.makeText(this@MapActivity, "No track points", Toast.LENGTH_SHORT).show()
                return@launch
            }

            runOnUiThread {
                // Only one saved track is shown at a time, so the previous one is removed first.
                savedTrackOverlay?.let { mapView.overlays.remove(it) }
                val polyline = Polyline().apply {
                    outlinePaint.color = Color.BLUE
                    outlinePaint.strokeWidth = 5f
                    outlinePaint.isAntiAlias = true
                    setPoints(points.map { GeoPoint(it.latitude, it.longitude) })
                    title = "Saved Track"
                }
                savedTrackOverlay = polyline
                mapView.overlays.add(polyline)

                // The view moves to the track's first stored point at zoom 14.
                val first = points.first()
                mapView.controller.animateTo(GeoPoint(first.latitude, first.longitude))
                mapView.controller.setZoom(14.0)
                mapView.invalidate()
                Toast.makeText(this@MapActivity, "Track loaded (${points.size} points)", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun getStrideLength(): Double {
        val prefs = getSharedPreferences("zenletro", MODE_PRIVATE)
        // Stride in metres, 0.75 when the setting has never been stored.
        return prefs.getFloat("stride_length", 0.75f).toDouble()
    }

    private fun distanceToSteps(distanceMeters: Double): Long {
        val stride = getStrideLength()
        // Truncates toward zero: 100 m at a 0.75 m stride is 133 steps.
        return (distanceMeters / stride).toLong()
    }

    /**
     * 9,999 steps show with the default locale's grouping, 12,345 show as 12.3k, and 1,240,000
     * show as 1.2M.
     */
    private fun formatSteps(steps: Long): String = when {
        steps >= 1_000_000 -> String.format("%.1fM", steps / 1_000_000.0)
        steps >= 10_000 -> String.format("%.1fk", steps / 1_000.0)
        else -> String.format("%,d", steps)
    }

    private fun isImperial(): Boolean {
        return getSharedPreferences("zenletro", MODE_PRIVATE).getBoolean("use_imperial", false)
    }

    private fun importGpx(uri: Uri) {
        lifecycleScope.launch {
            val result = GpxHelper.parseGpx(this@MapActivity, uri)
            // A null parse result means nothing was read, and nothing is stored.
            if (result == null) {
                Toast.makeText(this@MapActivity, "Failed to parse GPX file. Check file format.", Toast.LENGTH_LONG).show()
                return@launch
            }

            for (wpt in result.waypoints) {
                repository.insertWaypoint(wpt)
            }

            if (result.trackPoints.isNotEmpty()) {
                // Each parsed point is copied with the new track's id before insert, so it joins
                // the track created here.
                val trackId = repository.insertTrack(
                    Track(name = result.trackName)
                )
                for (pt in result.trackPoints) {
                    repository.insertTrackPoint(pt.copy(trackId = trackId))
                }
                val polyline = Polyline().apply {
                    outlinePaint.color = Color.BLUE
                    outlinePaint.strokeWidth = 5f
                    setPoints(result.trackPoints.map { GeoPoint(it.latitude, it.longitude) })
                }
                mapView.overlays.add(polyline)

                val first = result.trackPoints.first()
                mapView.controller.animateTo(GeoPoint(first.latitude, first.longitude))
                mapView.controller.setZoom(14.0)
            }

            mapView.invalidate()
            // The message names only the non-empty parts, for example 3 waypoints, 120 track
            // points imported.
            val msgParts = mutableListOf<String>()
            if (result.waypoints.isNotEmpty()) msgParts.add("${result.waypoints.size} waypoints")
            if (result.trackPoints.isNotEmpty()) msgParts.add("${result.trackPoints.size} track points")
            Toast.makeText(this@MapActivity, "${msgParts.joinToString(", ")} imported", Toast.LENGTH_SHORT).show()
        }
    }

    private fun exportGpx(uri: Uri) {
        lifecycleScope.launch {
            // Collects everything before the file is opened: all waypoints, and for each track its
            // name paired with its points.
            val waypoints = repository.getAllWaypointsList()
            val tracks = repository.getAllTracksList()
            val trackData = mutableListOf<Pair<String, List<TrackPoint>>>()
            for (track in tracks) {
                trackData.add(track.name to repository.getTrackPoints(track.id))
            }

            val outputStream = contentResolver.openOutputStream(uri)
            // use closes the stream after writing, also when the export throws.
            outputStream?.use { os ->
                GpxHelper.exportGpx(os, waypoints, trackData)
            }
            Toast.makeText(this@MapActivity, "GPX exported", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showDownloadDialog() {
        // Offers two zoom levels either side of the current one, floored at 0 and capped at 17:
        // zoom 15.6 gives 13–17, and zoom 16 gives 14–17.
        val zoom = mapView.zoomLevelDouble.toInt()
        val minZoom = maxOf(zoom - 2, 0)
        val maxZoom = minOf(zoom + 2, 17)
        AlertDialog.Builder(this)
            .setTitle("Download Offline Maps")
            .setMessage("Download visible area for offline use?\n\nZoom levels: $minZoom - $maxZoom\nMap layer: ${currentMapSource.displayName}")
            .setPositiveButton("Download") {_, _ ->
                OfflineMapHelper.downloadArea(
                    this, mapView, currentMapSource.tileSource, minZoom, maxZoom,
                    DownloadProgressHandler(this), DownloadCompleteHandler(this), DownloadErrorHandler(this)
                )
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showSearchDialog() {
        val input = EditText(this).apply {
            hint = "Search for a place..."
            setPadding(48, 32, 48, 16)
        }
        AlertDialog.Builder(this)
            .setTitle("Search")
            .setView(input)
            .setPositiveButton("Search") { _, _ ->
                val query = input.text.toString()
                // Blank queries are ignored.
                if (query.isNotBlank()) searchPlace(query)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun searchPlace(query: String) {
        val geocoder = Geocoder(this)
        // Both search paths end here: the first of up to five results is shown at zoom 14, and
        // none gives a toast.
        val handleResults = { addresses: List<Address>? ->
            if (!addresses.isNullOrEmpty()) {
                val addr = addresses[0]
                mapView.controller.animateTo(GeoPoint(addr.latitude, addr.longitude))
                mapView.controller.setZoom(14.0)
            } else {
                Toast.makeText(this@MapActivity, "No results found for \"$query\"", Toast.LENGTH_SHORT).show()
            }
        }

        // API 33 adds a listener form of getFromLocationName; its callback may arrive on another
        // thread, hence runOnUiThread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(query, 5) { addresses ->
                runOnUiThread { handleResults(addresses) }
            }
        } else {
            // Older versions go through searchPlaceBlock inside lifecycleScope, with the same
            // result handler.
            lifecycleScope.launch { searchPlaceBlock(geocoder, query, { handleResults(it) }, this@MapActivity) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_map, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_layers -> { showMapLayerDialog(); true }
            R.id.action_overlays -> { showOverlayDialog(); true }
            R.id.action_search -> { showSearchDialog(); true }
            R.id.action_download -> { showDownloadDialog(); true }
            // Any MIME type is offered to the picker; files that cannot be read are reported by
            // importGpx.
            R.id.action_import_gpx -> { gpxImportLauncher.launch(arrayOf("*/*")); true }
            // Suggested file name for the new document; gpxExportLauncher sets the GPX MIME type.
            R.id.action_export_gpx -> { gpxExportLauncher.launch("zenletro_export.gpx"); true }
            R.id.action_waypoints -> { waypointListLauncher.launch(Intent(this, WaypointListActivity::class.java)); true }
            R.id.action_tracks -> { trackListLauncher.launch(Intent(this, TrackListActivity::class.java)); true }
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // mapView.onResume and onPause follow the activity's own, and the rotation listener is
        // registered only while the activity is resumed.
        mapView.onResume()
        terrainEdgeView.resumeAnimation()
        rotationSensor?.let {
            sensorManager.registerListener(compassListener, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
        terrainEdgeView.pauseAnimation()
        // Unregistering matches the registration in onResume, so no sensor events arrive while the
        // activity is paused.
        sensorManager.unregisterListener(compassListener)
    }

    override fun onStart() {
        super.onStart()
        terrainEdgeView.startAnimation()
    }

    override fun onDestroy() {
        // Unbinds only after a connection was delivered; unbinding does not stop a service that
        // was started, so a foreground recording keeps running.
        if (serviceBound) unbindService(serviceConnection)
        super.onDestroy()
    }

    companion object {
        /**
         * The add-waypoint dialog's Save: an empty name is stored as "Waypoint" and the category is
         * the one at the index the spinner last reported.
         */
        internal fun saveWaypoint(
            nameInput: EditText, descInput: EditText, categories: List<*>, selectedCategory: Ref.IntRef,
            activity: MapActivity, point: GeoPoint, dialog: DialogInterface, which: Int
        ) {
            val name = nameInput.text.toString().ifEmpty { "Waypoint" }
            // The description may be empty and is stored as it is.
            val desc = descInput.text.toString()
            val category = categories[selectedCategory.element].toString()
            // The insert runs in the activity's lifecycleScope, so it is cancelled if the activity
            // is destroyed first.
            activity.lifecycleScope.launch {
                insertWaypointBlock(activity, name, desc, point, category)
            }
        }
    }
}
