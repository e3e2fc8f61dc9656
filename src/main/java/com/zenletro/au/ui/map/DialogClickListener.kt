package com.zenletro.au.ui.map

import android.content.DialogInterface
import android.widget.EditText

import kotlin.jvm.internal.Ref

import org.osmdroid.util.GeoPoint

/**
 * Forwards the dialog click to the shared handler in MapActivity, passing along both text fields,
 * the category list and the selected index.
 */
class DialogClickListener(
    private val text: EditText,
    private val otherText: EditText,
    private val list: List<*>,
    private val ref: Ref.IntRef,
    private val activity: MapActivity,
    private val point: GeoPoint
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The IntRef is shared with the spinner listener, so this reads whatever category was last
        // picked.
        MapActivity.`dialogClickLambda`(text, otherText, list, ref, activity, point, dialog, which)
    }
}
