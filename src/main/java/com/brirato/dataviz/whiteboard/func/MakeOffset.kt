/*
 * Computes the screen offset of a user coordinate relative to the midpoint of one side of a
 * shape's box. The generic makeSideOffset first works out where the shape is and how big it is
 * while a drag or resize of that shape is in progress. It then hands those values to the plain
 * makeSideOffset, which does the arithmetic scaled by zoom. makeSideOffsetShape does the same with
 * the size scaled by density, and makeSideWorldOffset gives the side midpoint itself.
 */
package com.brirato.dataviz.whiteboard.func

import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.whiteboard.model.BoxSide
import com.brirato.dataviz.core.whiteboard.model.DragAction
import com.brirato.dataviz.core.whiteboard.model.DragType
import com.brirato.dataviz.core.whiteboard.model.Shape

fun <Id> makeSideOffset(
    minShapeSize: Float,
    dragAction: DragAction<Id>?,
    userCoordinate: Offset,
    shape: Shape<Id>,
    zoom: Float,
    side: BoxSide,
    roundToNearest: Int?
): Offset {
    // A drag or resize only applies when its shapeId matches this shape; a null dragAction or
    // another shape's drag leaves the stored position.
    val draggedItemPosition = when {
        dragAction == null -> {
            shape.position
        }

        (dragAction.dragType is DragType.ShapeDrag && dragAction.dragType.shapeId == shape.id) -> {
            // For a shape drag, accelerate is used as the position itself, not added to
            // shape.position.
            dragAction.accelerate
        }

        (dragAction.dragType is DragType.Resize && dragAction.dragType.shapeId == shape.id) -> {
            // For a resize, the position shift comes from resizePosition for the handle type, with
            // roundToNearest applied.
            shape.position + resizePosition(
                delta = dragAction.accelerate,
                type = dragAction.dragType.type,
                roundToNearest = roundToNearest
            )
        }

        else -> {
            shape.position
        }
    }

    // The size changes only for a resize of this shape, and keepCurrentOrMin(minShapeSize) is
    // applied to the result.
    val shapeSize = when {
        dragAction == null -> {
            shape.size
        }

        (dragAction.dragType is DragType.ShapeDrag && dragAction.dragType.shapeId == shape.id) -> {
            shape.size
        }

        (dragAction.dragType is DragType.Resize && dragAction.dragType.shapeId == shape.id) -> {
            (shape.size + resizeSize(
                delta = dragAction.accelerate,
                type = dragAction.dragType.type,
                roundToNearest = null
            )).keepCurrentOrMin(minShapeSize)
        }

        else -> {
            shape.size
        }
    }

    return makeSideOffset(
        itemPosition = draggedItemPosition,
        userCoordinate = userCoordinate,
        shapeSize = shapeSize,
        zoom = zoom,
        side = side
    )
}

fun makeSideOffset(
    itemPosition: Offset,
    userCoordinate: Offset,
    shapeSize: Offset,
    zoom: Float,
    side: BoxSide,
): Offset {
    // The side point is itemPosition moved by half the size along one axis. The result is zoom *
    // (sidePoint + shapeSize/2 - userCoordinate). With itemPosition (10,20), size (40,30), RIGHT,
    // user (5,5) and zoom 2: the side point is (30,20), then (50,35), then (45,30), giving
    // (90,60).
    return ((itemPosition + when (side) {
        BoxSide.LEFT -> Offset(x = -shapeSize.x / 2f, y = 0f)
        BoxSide.TOP -> Offset(x = 0f, y = -shapeSize.y / 2f)
        BoxSide.RIGHT -> Offset(x = shapeSize.x / 2f, y = 0f)
        BoxSide.BOTTOM -> Offset(x = 0f, y = shapeSize.y / 2f)
    }).let { offset ->
        Offset(x = -offset.x, y = -offset.y) - shapeSize / 2f
    }.let {
            userCoordinate + it
    }) * -1F * zoom
}

fun makeSideOffsetShape(
    itemPosition: Offset,
    userCoordinate: Offset,
    shapeSize: Offset,
    zoom: Float,
    side: BoxSide,
    density: Float
): Offset {
    // koef = 2/density makes shapeSize/koef equal shapeSize*density/2, so the result matches
    // makeSideOffset with shapeSize multiplied by density.
    val koef = 2F / density
    return ((itemPosition + when (side) {
        BoxSide.LEFT -> Offset(x = -shapeSize.x / koef, y = 0f)
        BoxSide.TOP -> Offset(x = 0f, y = -shapeSize.y / koef)
        BoxSide.RIGHT -> Offset(x = shapeSize.x / koef, y = 0f)
        BoxSide.BOTTOM -> Offset(x = 0f, y = shapeSize.y / koef)
    }).let { offset ->
        Offset(x = -offset.x, y = -offset.y) - shapeSize / 2f * density
    }.let {
        userCoordinate + it
    }) * -1F * zoom
}

/**
 * The box origin is its top-left corner, so LEFT gives (0, h/2) and BOTTOM gives (w/2, h), both
 * shifted by itemPosition.
 */
fun makeSideWorldOffset(
    itemPosition: Offset,
    boxSize: Offset,
    side: BoxSide
): Offset {
    return when (side) {
        BoxSide.LEFT -> Offset(x = 0f, y = boxSize.y / 2)
        BoxSide.TOP -> Offset(x = boxSize.x / 2f, y = 0f)
        BoxSide.RIGHT -> Offset(x = boxSize.x, y = boxSize.y / 2)
        BoxSide.BOTTOM -> Offset(x = boxSize.x / 2f, y = boxSize.y)
    } + itemPosition
}
