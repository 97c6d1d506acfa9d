package com.brirato.dataviz.whiteboard.func

import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputChange
import com.brirato.dataviz.core.whiteboard.model.ResizeType
import java.awt.Cursor

/** Where the pointer is in a shape: on an edge or corner that resizes it, or on its body. */
sealed interface InShape {
    data class Resize(val type: ResizeType) : InShape
    data object Body : InShape
}

/** The AWT cursor type for dragging this edge or corner. */
internal fun ResizeType.toPointerType(): Int = when (this) {
    ResizeType.Left -> Cursor.W_RESIZE_CURSOR
    ResizeType.Right -> Cursor.E_RESIZE_CURSOR
    ResizeType.Top -> Cursor.N_RESIZE_CURSOR
    ResizeType.Bottom -> Cursor.S_RESIZE_CURSOR
    ResizeType.TopLeft -> Cursor.NW_RESIZE_CURSOR
    ResizeType.TopRight -> Cursor.NE_RESIZE_CURSOR
    ResizeType.BottomLeft -> Cursor.SW_RESIZE_CURSOR
    ResizeType.BottomRight -> Cursor.SE_RESIZE_CURSOR
}

internal fun getPointerIcon(type: Int): PointerIcon = PointerIcon(Cursor(type))

internal fun extractPressure(change: PointerInputChange): Float = change.pressure

/** Compose hands desktop pointer events over without a pen tilt, so the pen counts as upright. */
internal fun extractTilt(change: PointerInputChange): Pair<Float, Float> = 0f to 0f
