/*
 * Computes where and how large a shape is drawn, applying any drag or resize that targets it.
 * Accelerate from dragAction adjusts position and size only when the drag's shapeId matches this
 * shape. Size is then passed through keepCurrentOrMin with minShapeSize, and both are scaled by
 * zoom and divided by density for screen use.
 */
package com.brirato.dataviz.whiteboard.func

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

import com.brirato.dataviz.core.whiteboard.model.Coords
import com.brirato.dataviz.core.whiteboard.model.DragAction
import com.brirato.dataviz.core.whiteboard.model.DragType
import com.brirato.dataviz.core.whiteboard.model.Shape
import com.brirato.dataviz.core.whiteboard.model.ShapeParams

internal fun <Id> calculateShapeParams(
    minShapeSize: Float,
    item: Shape<Id>,
    zoom: Float,
    density: Float,
    userCoordinate: Offset,
    dragAction: DragAction<Id>?,
    roundToNearest: Int?,
): ShapeParams {
    val accelerate = dragAction?.accelerate ?: Offset.Zero
    val itemPosition: Offset =
        if (dragAction?.dragType?.let{it is DragType.ShapeDrag && it.shapeId == item.id } == true) {
            accelerate
        } else {
            if (dragAction?.dragType?.let{it is DragType.Resize && it.shapeId == item.id } == true) {
                if (item.id == (dragAction.dragType as DragType.Resize<Id>).shapeId) {
                    item.position + accelerate.resizePosition(
                        resize = (dragAction.dragType as DragType.Resize).type,
                        roundToNearest = roundToNearest,
                    )
                } else item.position
            } else {
                item.position
            }
        }
    val addOffset = if (dragAction?.dragType?.let{it is DragType.Resize && it.shapeId == item.id } == true) {
        if (item.id == (dragAction.dragType as DragType.Resize<Id>).shapeId) {
            accelerate.resizeSize(
                resize = (dragAction.dragType as DragType.Resize<Id>).type,
                roundToNearest = roundToNearest,
            )
        } else Offset.Zero
    } else Offset.Zero
    // The resize delta is added to the stored size before keepCurrentOrMin applies minShapeSize.
    val itemSize: Offset = keepCurrentOrMin(
        originalSize = item.size + addOffset,
        minSize = minShapeSize,
    )
    // calculatedOffset is (position + size/2 - userCoordinate) * zoom / density, the shape centre
    // relative to userCoordinate; e.g. position (100,50), size (40,20), userCoordinate (0,0), zoom
    // 2, density 2 gives (120,60) dp.
    return ShapeParams(
        offset = itemPosition,
        calculatedOffset = Coords(
            x = ((userCoordinate + (-itemPosition - itemSize / 2.0f)) * -1f * zoom / density).x.dp,
            y = ((userCoordinate + (-itemPosition - itemSize / 2.0f)) * -1f * zoom / density).y.dp,
        ),
        size = itemSize * zoom / density,
    )
}
