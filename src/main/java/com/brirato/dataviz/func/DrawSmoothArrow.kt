/*
 * Draws a connection from one shape side to another as a short straight stub leaving each side, a
 * cubic Bézier joining the stub ends, and a two-line arrowhead at the end point. drawSmoothArrow
 * scales the config lengths by zoom, takes the stub points from calculateStubAndCurvePoints, bends
 * the curve with calculateControlPoints, and then strokes the path. When the connection is
 * selected, a faded, wider stroke goes down first, and the arrowhead is drawn last.
 */
package com.brirato.dataviz.func

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

import com.brirato.dataviz.core.whiteboard.model.Action
import com.brirato.dataviz.core.whiteboard.model.BoxSide
import com.brirato.dataviz.core.whiteboard.model.ConnectionConfig
import com.brirato.dataviz.core.whiteboard.model.Shape

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

internal fun <ShapeType: Shape<Id>, Id> DrawScope.drawSmoothArrow(
    id: Id,
    startPoint: Offset,
    endPoint: Offset,
    fromSide: BoxSide,
    toSide: BoxSide,
    color: Color,
    config: ConnectionConfig,
    zoom: Float = 1f,
    action: Action<ShapeType, Id>?,
    selectedConnectionStrokeWidth: Float = 1f,
) {
    // Only stroke width and arrowhead size pass through toPx; stub length, arc height and factor
    // are used as raw numbers before the zoom multiplication.
    val strokeWidth = config.strokeWidth.toPx()
    val arrowHeadSize = config.arrowHeadSize.toPx()
    val stubLength = config.stubLength
    val maxArcHeight = config.maxArcHeight
    val controlPointFactor = config.controlPointFactor

    // Используем zoom для масштабирования
    val scaledStrokeWidth = strokeWidth * zoom
    val scaledStubLength = stubLength * zoom
    val scaledArrowHeadSize = arrowHeadSize * zoom
    val scaledMaxArcHeight = maxArcHeight * zoom

    // Вычисляем отрезки от блоков до изгиба
    val (stubStartPoint, curveStartPoint) = calculateStubAndCurvePoints(startPoint, fromSide, scaledStubLength)
    val (stubEndPoint, curveEndPoint) = calculateStubAndCurvePoints(endPoint, toSide, scaledStubLength)

    // Curve ends closer than about 0.32 px (squared distance under 0.1) draw nothing at all, not
    // even the arrowhead.
    if ((curveStartPoint - curveEndPoint).getDistanceSquared() < 0.1f) return

    val path = Path().apply {
        moveTo(stubStartPoint.x, stubStartPoint.y)
        lineTo(curveStartPoint.x, curveStartPoint.y)

        // Control length comes from the distance between the original side points, not the stub
        // ends.
        val (controlPoint1, controlPoint2) = calculateControlPoints(
            curveStart = curveStartPoint,
            curveEnd = curveEndPoint,
            fromSide = fromSide,
            toSide = toSide,
            factor = controlPointFactor,
            originalStartPoint = startPoint,
            originalEndPoint = endPoint,
            maxArcHeight = scaledMaxArcHeight,
        )

        cubicTo(
            x1 = controlPoint1.x, y1 = controlPoint1.y,
            x2 = controlPoint2.x, y2 = controlPoint2.y,
            x3 = curveEndPoint.x, y3 = curveEndPoint.y
        )

        // The path finishes back at endPoint, so the end stub runs from the curve toward the box.
        lineTo(stubEndPoint.x, stubEndPoint.y)
    }

    // Draw selected connection with a semi-transparent color and scaled stroke width
    if (action is Action.Connection<*, *> && action.selectedConnection.connection.id == id) {
        drawPath(
            path = path,
            color = color.copy(alpha = 0.4f),
            style = Stroke(width = scaledStrokeWidth * selectedConnectionStrokeWidth)
        )
    }

    drawPath(
        path = path,
        color = color ,
        style = Stroke(width = scaledStrokeWidth)
    )

    // The tip is endPoint and the direction comes from the end stub, so the head points into the
    // target side along the stub.
    drawArrowHead(stubEndPoint, curveEndPoint, color, scaledStrokeWidth, scaledArrowHeadSize)
}

fun calculateStubAndCurvePoints(
    point: Offset,
    side: BoxSide,
    stubLength: Float,
): Pair<Offset, Offset> {
    val curvePoint = when (side) {
        BoxSide.TOP -> point.copy(y = point.y - stubLength)
        BoxSide.BOTTOM -> point.copy(y = point.y + stubLength)
        BoxSide.LEFT -> point.copy(x = point.x - stubLength)
        BoxSide.RIGHT -> point.copy(x = point.x + stubLength)
    }
    return point to curvePoint
}

fun calculateControlPoints(
    curveStart: Offset,
    curveEnd: Offset,
    fromSide: BoxSide,
    toSide: BoxSide,
    factor: Float,
    originalStartPoint: Offset,
    originalEndPoint: Offset,
    maxArcHeight: Float = 100f, // Максимальная высота изгиба (можно настроить)
): Pair<Offset, Offset> {
    val deltaX = originalEndPoint.x - originalStartPoint.x
    val deltaY = originalEndPoint.y - originalStartPoint.y
    val originalDistance = sqrt(deltaX * deltaX + deltaY * deltaY)

    // Рассчитываем длину контрольного отрезка
    var controlLength = if (originalDistance < 0.1f) 0f else (originalDistance * factor)

    // Ограничиваем максимальную высоту изгиба
    controlLength = min(controlLength, maxArcHeight)

    // Each control point is pushed outward along its side's direction, so the curve leaves and
    // enters perpendicular to the box edges.
    val controlPoint1 = when (fromSide) {
        BoxSide.TOP -> curveStart.copy(y = curveStart.y - controlLength)
        BoxSide.BOTTOM -> curveStart.copy(y = curveStart.y + controlLength)
        BoxSide.LEFT -> curveStart.copy(x = curveStart.x - controlLength)
        BoxSide.RIGHT -> curveStart.copy(x = curveStart.x + controlLength)
    }

    val controlPoint2 = when (toSide) {
        BoxSide.TOP -> curveEnd.copy(y = curveEnd.y - controlLength)
        BoxSide.BOTTOM -> curveEnd.copy(y = curveEnd.y + controlLength)
        BoxSide.LEFT -> curveEnd.copy(x = curveEnd.x - controlLength)
        BoxSide.RIGHT -> curveEnd.copy(x = curveEnd.x + controlLength)
    }

    return controlPoint1 to controlPoint2
}

private fun DrawScope.drawArrowHead(
    tip: Offset, from: Offset, color: Color,
    strokeWidth: Float, arrowHeadSize: Float,
) {
    val angle = atan2((tip.y - from.y), (tip.x - from.x))
    // A zero-length direction, which a zero stub length produces, has no defined angle, so no head
    // is drawn.
    if (tip.x - from.x == 0f && tip.y - from.y == 0f) {
        return
    }
    val arrowAngle = (Math.PI / 6).toFloat()
    // The two barbs sit arrowHeadSize back from the tip at ±30°: tip (100, 0) from (80, 0) gives
    // angle 0 and barbs at (100 − 0.87·size, ∓0.5·size).
    val x1 = tip.x - arrowHeadSize * cos(angle + arrowAngle)
    val y1 = tip.y - arrowHeadSize * sin(angle + arrowAngle)
    val x2 = tip.x - arrowHeadSize * cos(angle - arrowAngle)
    val y2 = tip.y - arrowHeadSize * sin(angle - arrowAngle)

    drawLine(color, Offset(x1, y1), tip, strokeWidth)
    drawLine(color, Offset(x2, y2), tip, strokeWidth)
}
