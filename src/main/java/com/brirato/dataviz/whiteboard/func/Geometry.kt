/*
 * Small geometry helpers for the whiteboard: mapping a screen tap to board coordinates, testing
 * whether a point lies in a circle, and giving a box side's opposite.
 */
package com.brirato.dataviz.whiteboard.func

import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.whiteboard.model.BoxSide

/** Screen position [tap] to board position: the inverse of `(p - userCoordinate) * zoom + centerOfScreen`. */
fun getMapPosition(tap: Offset, centerOfScreen: Offset, zoom: Float, userCoordinate: Offset): Offset =
    (tap - centerOfScreen) / zoom + userCoordinate

/**
 * Compares squared distance with r squared, so no square root is needed; a point exactly on the
 * rim counts as inside.
 */
fun isInCircle(x1: Float, y1: Float, x2: Float, y2: Float, r: Float): Boolean =
    (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) <= r * r

/**
 * Maps each side to the one facing it, so applying it twice returns the original side.
 */
fun reverse(side: BoxSide): BoxSide = when (side) {
    BoxSide.TOP -> BoxSide.BOTTOM
    BoxSide.BOTTOM -> BoxSide.TOP
    BoxSide.LEFT -> BoxSide.RIGHT
    BoxSide.RIGHT -> BoxSide.LEFT
}
