package com.brirato.dataviz.whiteboard.func

import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.whiteboard.model.ResizeType
import kotlin.math.max
import kotlin.math.roundToInt

// -1: the left (top) edge follows the drag, 1: the right (bottom) edge does, 0: that axis stays.
private val ResizeType.horizontal: Int
    get() = when (this) {
        ResizeType.Left, ResizeType.TopLeft, ResizeType.BottomLeft -> -1
        ResizeType.Right, ResizeType.TopRight, ResizeType.BottomRight -> 1
        else -> 0
    }

private val ResizeType.vertical: Int
    get() = when (this) {
        ResizeType.Top, ResizeType.TopLeft, ResizeType.TopRight -> -1
        ResizeType.Bottom, ResizeType.BottomLeft, ResizeType.BottomRight -> 1
        else -> 0
    }

private fun roundDelta(delta: Offset, roundToNearest: Int?): Offset =
    roundToNearest?.takeIf { it > 0 }?.let { step ->
        Offset((delta.x / step).roundToInt() * step.toFloat(), (delta.y / step).roundToInt() * step.toFloat())
    } ?: delta

/** How far a shape's top-left corner moves when its [type] edge is dragged by [delta]. */
fun resizePosition(delta: Offset, type: ResizeType, roundToNearest: Int?): Offset {
    val rounded = roundDelta(delta, roundToNearest)
    return Offset(
        x = if (type.horizontal < 0) rounded.x else 0f,
        y = if (type.vertical < 0) rounded.y else 0f,
    )
}

/** How much a shape's size changes when its [type] edge is dragged by [delta]. */
fun resizeSize(delta: Offset, type: ResizeType, roundToNearest: Int?): Offset {
    val rounded = roundDelta(delta, roundToNearest)
    return Offset(rounded.x * type.horizontal, rounded.y * type.vertical)
}

@JvmName("resizePositionOf")
fun Offset.resizePosition(resize: ResizeType, roundToNearest: Int?): Offset =
    resizePosition(this, resize, roundToNearest)

@JvmName("resizeSizeOf")
fun Offset.resizeSize(resize: ResizeType, roundToNearest: Int?): Offset =
    resizeSize(this, resize, roundToNearest)

fun keepCurrentOrMin(originalSize: Offset, minSize: Float): Offset =
    Offset(max(originalSize.x, minSize), max(originalSize.y, minSize))

@JvmName("keepCurrentOrMinOf")
fun Offset.keepCurrentOrMin(minSize: Float): Offset = keepCurrentOrMin(this, minSize)
