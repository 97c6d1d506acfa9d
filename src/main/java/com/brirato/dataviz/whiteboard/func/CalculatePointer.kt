/*
 * Chooses the pointer icon and detection kind for the cursor over the whiteboard. Shape hits come
 * from getShapeGlobalDragType and connection hits from findConnection. A shape hit wins over a
 * connection hit, and with neither the default icon and no detection type are returned.
 */
package com.brirato.dataviz.whiteboard.func

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerIcon

import com.brirato.dataviz.core.whiteboard.model.Action
import com.brirato.dataviz.core.whiteboard.model.ConnectionConfig
import com.brirato.dataviz.core.whiteboard.model.DetectionType
import com.brirato.dataviz.core.whiteboard.model.DragAction
import com.brirato.dataviz.core.whiteboard.model.DragType
import com.brirato.dataviz.core.whiteboard.model.PointerDetection
import com.brirato.dataviz.core.whiteboard.model.Shape
import com.brirato.dataviz.core.whiteboard.model.ShapeConnection

internal fun <ShapeType : Shape<Id>, Id> calculatePointer(
    minShapeSize: Float,
    shapes: List<ShapeType>,
    mapCursor: Offset,
    connections: List<ShapeConnection<Id>>,
    zoom: Float,
    connectionConfig: ConnectionConfig,
    userCoordinate: Offset,
    centerOfScreen: Offset,
    cursorPosition: Offset,
    action: Action<ShapeType, Id>?,
    dragAction: DragAction<Id>?,
    sizeRound: Float,
    detectionPercent: Float,
    circleRadius: Float?,
    roundToNearest: Int?,
    density: Float,
): PointerDetection {
    val globalDrag = getShapeGlobalDragType(mapCursor, shapes, action, sizeRound, circleRadius)
    // findConnection runs even when globalDrag is non-null; its result is used only when no shape
    // part is under the cursor.
    val foundConnection = findConnection(
        minShapeSize,
        shapes,
        connections,
        dragAction,
        cursorPosition,
        centerOfScreen,
        userCoordinate,
        zoom,
        connectionConfig,
        roundToNearest,
        density
    )
    return if (globalDrag != null) {
        // Only the drag type in the pair's first slot is read. Connection and ShapeDrag both give
        // a hand over SideBox, while Resize maps its resize type to a matching pointer icon over
        // ResizeBox.
        when (val dragType = globalDrag.first) {
            is DragType.Connection -> PointerDetection(
                PointerIcon.Hand,
                DetectionType.SideBox
            )

            is DragType.Resize -> PointerDetection(
                getPointerIcon(dragType.type.toPointerType()),
                DetectionType.ResizeBox,
            )

            is DragType.ShapeDrag -> PointerDetection(
                PointerIcon.Hand,
                DetectionType.SideBox,
            )
        }
    } else if (foundConnection != null) {
        PointerDetection(
            PointerIcon.Hand,
            DetectionType.Arrow,
        )
    } else {
        // Neither a shape part nor a connection is hit, so the default pointer is used with a null
        // detection type.
        PointerDetection(
            PointerIcon.Default,
            null
        )
    }
}
