/*
 * Draws one whiteboard canvas layer: every stored connection between two shapes as a smooth arrow,
 * then a preview arrow from a shape to the cursor while a connection drag is in progress, and
 * finally the current stylus stroke. Connection endpoints come from makeSideOffset and are shifted
 * by the screen center. The stylus points are drawn under their own zoom and pan transform.
 * Drawing order inside the Canvas sets the stacking, so the stylus stroke always lands above the
 * arrows.
 */
package com.brirato.dataviz.whiteboard.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import com.brirato.dataviz.core.whiteboard.model.Action
import com.brirato.dataviz.core.whiteboard.model.ConnectionConfig
import com.brirato.dataviz.core.whiteboard.model.DragAction
import com.brirato.dataviz.core.whiteboard.model.DragType
import com.brirato.dataviz.core.whiteboard.model.Shape
import com.brirato.dataviz.core.whiteboard.model.ShapeConnection
import com.brirato.dataviz.core.whiteboard.model.StylusPath
import com.brirato.dataviz.core.whiteboard.model.StylusPoint
import com.brirato.dataviz.func.drawSmoothArrow
import com.brirato.dataviz.whiteboard.func.makeSideOffset
import com.brirato.dataviz.whiteboard.func.reverse

@Composable
fun<ShapeType : Shape<Id>, Id>DrawConnections(
    minShapeSize: Float,
    modifier: Modifier,
    connectionDragBlankId: Id,
    zoom:Float,
    centerOfScreen:Offset,
    cursorPosition: Offset,
    userCoordinate:Offset,
    selectedConnectionStrokeWidth:Float,
    lineColor:Color,
    drawColor:Color,
    roundToNearest:Int?,
    shapes:List<ShapeType>,
    connections:List<ShapeConnection<Id>>,
    stylusPoint: List<StylusPoint>,
    dragActionState: MutableState<DragAction<Id>?>,
    config:ConnectionConfig,
    action:Action<ShapeType, Id>?,
){


    Canvas(modifier = modifier.fillMaxSize()){

        // The empty transform block applies no transformation, so arrows are drawn in the canvas's
        // own coordinates.
        withTransform({}) {

        // Both ends are found with lastOrNull, so when several shapes share an id the last one in
        // the list is used. A connection whose from or to id matches no shape is skipped without
        // drawing.
        connections.forEach { connection ->
             shapes.lastOrNull{ it.id == connection.fromBoxId }?.let{ fromBox->
                   shapes.lastOrNull{ it.id == connection.toBoxId }?.let{ toBox->

                       val start = makeSideOffset(minShapeSize,
                           dragActionState.value,
                           userCoordinate,
                           fromBox,
                           zoom,
                           connection.fromSide,
                           roundToNearest)

                       // Both endpoints read dragActionState.value at draw time, so the current
                       // drag action goes into the side-offset calculation for every connection.
                       val end = makeSideOffset(minShapeSize,
                           dragActionState.value,
                           userCoordinate,
                           toBox,
                           zoom,
                           connection.toSide,
                           roundToNearest)

                       // Endpoints are shifted by centerOfScreen, and the color falls back to
                       // lineColor when the connection has none. Zoom is divided by density, so
                       // zoom 2 at density 2.5 passes 0.8.
                       drawSmoothArrow(id = connection.id,
                           startPoint = start + centerOfScreen,
                           endPoint = end + centerOfScreen,
                           fromSide = connection.fromSide,
                           toSide = connection.toSide,
                           color = connection.color ?: lineColor,
                           config = config,
                           zoom = zoom / this.density,
                           action = action,
                           selectedConnectionStrokeWidth = selectedConnectionStrokeWidth
                       )
                   }
             }
        }

            dragActionState.value?.let {
                // Only a connection drag draws a preview arrow; any other drag type draws nothing
                // here.
                if (it.dragType is DragType.Connection<Id>){

                    val connection = it.dragType

                // The preview starts on the chosen side of the shape being dragged from and ends
                // at cursorPosition as given, without adding centerOfScreen. Its target side is
                // the reverse of the start side.
                drawSmoothArrow(id = connectionDragBlankId,
                    startPoint = makeSideOffset(connection.currentShape.position,
                        userCoordinate,
                        connection.currentShape.size,
                        zoom,
                        connection.startShapeType) + centerOfScreen,
                    endPoint = cursorPosition,
                    fromSide = connection.startShapeType,
                    toSide = reverse(connection.startShapeType),
                    color = lineColor,
                    config,
                    zoom / this.density,
                    null
                )
                }

            }

        }


        val path = StylusPath(stylusPoint, drawColor)

         // userCoordinate is negated, so a user coordinate of (100, 50) becomes a pan of (-100,
         // -50) before the center is added.
         this.drawCompletedPath(zoom, -userCoordinate, path)

    }
}

fun DrawScope.drawCompletedPath(
    zoom: Float,
    movementOffset: Offset,
    path: StylusPath
) {
    // Save current canvas state and size
    val size = this.drawContext.size
    // The save is paired with the restore in finally, so the scale and translate never leak into
    // later drawing, even on the early returns below.
    this.drawContext.canvas.save()

    try {
        // Set up transform for zoom and offset
        this.drawContext.transform.scale(zoom, zoom)
        // The scale pivots on the draw area's center by default. The translation is then applied
        // in the scaled space, so it moves content by zoom times the given amount.
        this.drawContext.transform.translate(
            left = movementOffset.x + this.drawContext.transform.center.x,
            top = movementOffset.y + this.drawContext.transform.center.y
        )

        // An empty path draws nothing, and finally still restores the canvas.
        if (path.points.isEmpty()) return

        if (path.points.size == 1) {
            // Single point - draw as a dot
            val point = path.points.first()
            // The radius is half the stroke width, so a width of 6 gives a dot of radius 3 that
            // matches the line thickness.
            val adjustedRadius = point.strokeWidth / 2f
            drawCircle(
                color = path.color,
                radius = adjustedRadius,
                center = Offset(point.x, point.y)
            )
            return
        }

        // Draw each segment separately for varying stroke widths
        for (i in 1 until path.points.size) {
            // Each segment uses the average width of its two points, so widths 4 and 8 give a
            // segment 6 wide.
            val startPoint = path.points[i - 1]
            val endPoint = path.points[i]

            // Average stroke width of the start and end points
            val avgStrokeWidth = (startPoint.strokeWidth + endPoint.strokeWidth) / 2f

            // Draw segment with appropriate width
            drawLine(
                color = path.color,
                start = Offset(startPoint.x, startPoint.y),
                end = Offset(endPoint.x, endPoint.y),
                strokeWidth = avgStrokeWidth,
                cap = StrokeCap.Round
            )
        }

        // Draw individual points at joints for smoother transitions
        for (point in path.points) {
            // A circle at every point covers the joins between segments of different widths, since
            // their round caps alone can leave steps.
            drawCircle(
                color = path.color,
                radius = point.strokeWidth / 2f,
                center = Offset(point.x, point.y)
            )
        }

    } finally {
        // Always restore canvas state
        this.drawContext.canvas.restore()
        // The size read before the transforms is written back along with the restored canvas
        // state.
        this.drawContext.size = size

    }
}
