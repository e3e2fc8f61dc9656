/*
 * Holds a named trail as groups of map points, with optional text attributes.
 */
package com.zenletro.au.util

import org.osmdroid.util.GeoPoint

data class Trail(
    val name: String,
    val coordinates: List<List<GeoPoint>>,
    val isRoute: Boolean = false,
    val difficulty: String? = null,
    val surface: String? = null,
    val distance: String? = null
)
