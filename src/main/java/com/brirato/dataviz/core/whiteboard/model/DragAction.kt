package com.brirato.dataviz.core.whiteboard.model

import androidx.compose.ui.geometry.Offset

/**
 * A drag in progress. [accelerate] is the dragged shape's position for [DragType.ShapeDrag],
 * and the board distance dragged so far for the other types.
 */
data class DragAction<Id>(
    val rootPosition: Offset,
    val accelerate: Offset,
    val dragType: DragType<Id>,
)

sealed interface DragType<Id> {
    /** An arrow dragged out of [currentShape]'s [startShapeType] side. */
    data class Connection<Id>(val startShapeId: Id, val startShapeType: BoxSide, val currentShape: Shape<Id>) : DragType<Id>
    /**
     * For a resize, which edge or corner is dragged. The gesture handler sets the drag's root
     * position to the board point where the drag began.
     */
    data class Resize<Id>(val shapeId: Id, val type: ResizeType) : DragType<Id>
    data class ShapeDrag<Id>(val shapeId: Id) : DragType<Id>
}

/**
 * The edges and corners a shape can be resized from.
 */
enum class ResizeType { Left, Right, Top, Bottom, TopLeft, TopRight, BottomLeft, BottomRight }
