/*
 * Stores the position of the chosen spinner item in a shared int holder, so a dialog can read
 * which category was picked.
 */
package com.zenletro.au.ui.map

import android.view.View
import android.widget.AdapterView

import kotlin.jvm.internal.Ref

class CategorySpinnerListener(
    private val selectedCategory: Ref.IntRef
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        selectedCategory.element = pos
    }

    /**
     * Clearing the selection keeps the last stored position.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
