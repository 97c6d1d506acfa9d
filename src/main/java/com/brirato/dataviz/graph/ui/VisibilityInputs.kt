/*
 * Groups offset, zoom, viewport, coordinates, node count and motion flag into one value with
 * data-class equality.
 */
package com.brirato.dataviz.graph.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

internal data class VisibilityInputs(
    val offset: Offset,
    val zoom: Float,
    val viewport: IntSize,
    val coordinates: Map<*, Offset>,
    val nodeCount: Int,
    val isMoving: Boolean
)
