package com.brirato.dataviz.core.whiteboard.model

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** How arrows are drawn: a straight stub out of each side, joined by a curve. */
data class ConnectionConfig(
    val strokeWidth: Dp = 2.dp,
    val arrowHeadSize: Dp = 10.dp,
    val stubLength: Float = 20f,
    val maxArcHeight: Float = 100f,
    val controlPointFactor: Float = 0.3f,
)

data class Coords(val x: Dp, val y: Dp)

/** Where a shape is laid out: [calculatedOffset] is its centre's offset from the screen centre and [size] its size, in dp. */
data class ShapeParams(val offset: Offset, val calculatedOffset: Coords, val size: Offset)

enum class DetectionType { SideBox, ResizeBox, Arrow }

data class PointerDetection(val icon: PointerIcon, val type: DetectionType?)
