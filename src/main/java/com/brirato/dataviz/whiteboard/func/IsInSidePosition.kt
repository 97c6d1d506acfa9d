/*
 * Hit-tests one side of a shape by turning that side into a world point with makeSideWorldOffset,
 * then passing it, the mouse position and radius to isInCircle.
 */
package com.brirato.dataviz.whiteboard.func

import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.whiteboard.model.BoxSide

fun isInSidePosition(
    mousePos: Offset,
    shapePos: Offset,
    shapeSize: Offset,
    side: BoxSide,
    radius: Float,
): Boolean {

    val sidePosition = makeSideWorldOffset(shapePos, shapeSize, side)

    return isInCircle(sidePosition.x, sidePosition.y, mousePos.x, mousePos.y, radius)
}
