/*
 * Records one pen sample with position, pressure, tilt, width and timestamp; a StylusPath gives a
 * list of samples one colour.
 */
package com.brirato.dataviz.core.whiteboard.model

import androidx.compose.ui.graphics.Color

data class StylusPoint(
    val x: Float,
    val y: Float,
    val pressure: Float,
    val tiltX: Float = 0f,
    val tiltY: Float = 0f,
    val strokeWidth: Float = 2f,
    val timestamp: Long,
)

data class StylusPath(val points: List<StylusPoint>, val color: Color)
