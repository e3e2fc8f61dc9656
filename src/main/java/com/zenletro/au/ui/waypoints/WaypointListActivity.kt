package com.zenletro.au.ui.waypoints

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zenletro.au.R
import com.zenletro.au.data.model.Waypoint
import com.zenletro.au.data.repository.TrailRepository
import com.zenletro.au.util.FormatHelper

/**
 * Lists the saved waypoints. Picking one returns its position to the map, which starts navigating
 * to it.
 */
class WaypointListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_waypoint_list)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Waypoints"

        val listView = findViewById<ListView>(R.id.listWaypoints)
        val tvEmpty = findViewById<TextView>(R.id.tvEmpty)

        // text1 is given as the field id so the base adapter can inflate the two-line row; both
        // lines are then overwritten here.
        val adapter = object : ArrayAdapter<Waypoint>(
            this, android.R.layout.simple_list_item_2, android.R.id.text1, mutableListOf()
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val wp = getItem(position) ?: return view
                view.findViewById<TextView>(android.R.id.text1).text = wp.name
                view.findViewById<TextView>(android.R.id.text2).text =
                    "[${wp.category}] " + FormatHelper.formatCoordinate(wp.latitude, wp.longitude)
                return view
            }
        }
        listView.adapter = adapter

        listView.setOnItemClickListener { _, _, position, _ ->
            val wp = adapter.getItem(position) ?: return@setOnItemClickListener
            setResult(
                RESULT_OK,
                Intent()
                    .putExtra("nav_lat", wp.latitude)
                    .putExtra("nav_lon", wp.longitude)
                    .putExtra("nav_name", wp.name)
            )
            finish()
        }

        // The LiveData re-emits whenever waypoints change, so the list stays current while open.
        TrailRepository(this).getAllWaypoints().observe(this) { waypoints ->
            adapter.clear()
            adapter.addAll(waypoints)
            val empty = waypoints.isEmpty()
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
