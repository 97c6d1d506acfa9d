package com.brirato.dataviz.whiteboard.func

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.brirato.dataviz.core.whiteboard.model.BoxSide

fun isInSidePosition(
    mousePosition: Offset,
    itemPosition: Offset,
    boxSize: Size,
    side: BoxSide,
    radius: Float,
): Boolean {

    val absolution = makeSideWorldPosition(itemPosition, boxSize, side)

    return isInCircle(absolution.x, absolution.y, mousePosition.x, mousePosition.y, radius)
}
