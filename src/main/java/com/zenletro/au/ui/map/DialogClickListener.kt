/*
 * Holds the waypoint dialog's inputs, its category list, the selected-index holder and the tapped
 * map point. On a button click it hands all of these, with the dialog and button id, to
 * MapActivity.saveWaypoint.
 */
package com.zenletro.au.ui.map

import android.content.DialogInterface
import android.widget.EditText

import kotlin.jvm.internal.Ref

import org.osmdroid.util.GeoPoint

class DialogClickListener(
    private val nameInput: EditText,
    private val descInput: EditText,
    private val categories: List<*>,
    private val selectedCategory: Ref.IntRef,
    private val activity: MapActivity,
    private val point: GeoPoint
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The holder itself is passed, so saveWaypoint sees the index as it stands at the moment
        // of the click.
        MapActivity.saveWaypoint(nameInput, descInput, categories, selectedCategory, activity, point, dialog, which)
    }
}
