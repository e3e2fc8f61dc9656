package com.zenletro.au.ui.tracks

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zenletro.au.R
import com.zenletro.au.data.model.Track
import com.zenletro.au.data.repository.TrailRepository
import com.zenletro.au.util.FormatHelper

/**
 * Lists the recorded tracks. Picking one returns its id to the map, which draws the saved track.
 */
class TrackListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_list)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Tracks"

        val listView = findViewById<ListView>(R.id.listTracks)
        val tvEmpty = findViewById<TextView>(R.id.tvEmpty)
        // Read once when the screen opens; the settings screen cannot change it while this one is
        // showing.
        val imperial = getSharedPreferences("zenletro", MODE_PRIVATE).getBoolean("use_imperial", false)

        // text1 is given as the field id so the base adapter can inflate the two-line row; both
        // lines are then overwritten here.
        val adapter = object : ArrayAdapter<Track>(
            this, android.R.layout.simple_list_item_2, android.R.id.text1, mutableListOf()
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val track = getItem(position) ?: return view
                view.findViewById<TextView>(android.R.id.text1).text = track.name
                view.findViewById<TextView>(android.R.id.text2).text =
                    FormatHelper.formatDateTime(track.startTime) + " · " +
                        FormatHelper.formatDistance(track.totalDistance, imperial)
                return view
            }
        }
        listView.adapter = adapter

        listView.setOnItemClickListener { _, _, position, _ ->
            val track = adapter.getItem(position) ?: return@setOnItemClickListener
            setResult(RESULT_OK, Intent().putExtra("show_track_id", track.id))
            finish()
        }

        // The LiveData re-emits whenever tracks change, so a recording that is saved while this
        // screen is open still shows up.
        TrailRepository(this).getAllTracks().observe(this) { tracks ->
            adapter.clear()
            adapter.addAll(tracks)
            val empty = tracks.isEmpty()
            listView.visibility = if (empty) View.GONE else View.VISIBLE
            tvEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        }
    }

    /**
     * Up closes the screen without a result, so the map does nothing.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
