package com.brirato.dataviz.core.whiteboard.model

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/** A box on the board; [position] is its top-left corner and [size] its width and height, in board units. */
interface Shape<Id> {
    val id: Id
    val position: Offset
    val size: Offset
}

enum class BoxSide { TOP, BOTTOM, LEFT, RIGHT }

fun getAllSides(): List<BoxSide> = BoxSide.entries

/** An arrow from a side of one shape to a side of another. */
data class ShapeConnection<Id>(
    val id: Id,
    val fromBoxId: Id,
    val toBoxId: Id,
    val fromSide: BoxSide,
    val toSide: BoxSide,
    val color: Color? = null,
)

/** Asked of the caller when an arrow is dragged from [startShapeId]'s side to [endShapeId]'s side. */
data class AddShapeConnection<Id>(
    val startShapeId: Id,
    val endShapeId: Id,
    val startShapeType: BoxSide,
    val endShapeType: BoxSide,
)

/** The connection found under the pointer. */
data class SelectedConnection<Id>(val connection: ShapeConnection<Id>)
