/*
 * Finds the arrow under the cursor by rebuilding each connection's path in screen pixels. The
 * start and end side points come from makeSideOffset and are shifted by the screen centre. After
 * each side point comes a straight stub, and a cubic curve sampled at 17 points joins the two
 * stubs. The polyline from start through the curve to end is tested segment by segment against the
 * cursor. lastOrNull makes the last matching connection in the list win, and a connection whose
 * shapes are missing never matches.
 */
package com.brirato.dataviz.whiteboard.func

import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.whiteboard.model.ConnectionConfig
import com.brirato.dataviz.core.whiteboard.model.DragAction
import com.brirato.dataviz.core.whiteboard.model.SelectedConnection
import com.brirato.dataviz.core.whiteboard.model.Shape
import com.brirato.dataviz.core.whiteboard.model.ShapeConnection
import com.brirato.dataviz.func.calculateControlPoints
import com.brirato.dataviz.func.calculateStubAndCurvePoints

private const val CURVE_SEGMENTS = 16

/**
 * The topmost connection whose arrow, laid out as `drawSmoothArrow` draws it, passes within an
 * arrow head's size of [cursorPosition] (screen pixels). [pixDensity] is one over the screen density.
 */
internal fun <ShapeType : Shape<Id>, Id> findConnection(
    shapeRadius: Float,
    nodes: List<ShapeType>,
    connections: List<ShapeConnection<Id>>,
    dragAction: DragAction<Id>?,
    cursorPosition: Offset,
    centerOfScreen: Offset,
    userCoordinate: Offset,
    zoom: Float,
    connectionConfig: ConnectionConfig,
    roundingNearest: Int?,
    pixDensity: Float,
): SelectedConnection<Id>? {
    // Turns config lengths into screen pixels: stubLength 20 at zoom 1 and pixDensity 0.5 becomes
    // 10.
    val scale = zoom * pixDensity
    // Uses the arrow head size's dp number times zoom, so 10 dp at zoom 1.5 allows 15.
    val tolerance = connectionConfig.arrowHeadSize.value * zoom
    return connections.lastOrNull { connection ->
        val from = nodes.lastOrNull { it.id == connection.fromBoxId } ?: return@lastOrNull false
        val to = nodes.lastOrNull { it.id == connection.toBoxId } ?: return@lastOrNull false
        val start = makeSideOffset(
            shapeRadius, dragAction, userCoordinate, from, zoom, connection.fromSide, roundingNearest
        ) + centerOfScreen
        val end = makeSideOffset(
            shapeRadius, dragAction, userCoordinate, to, zoom, connection.toSide, roundingNearest
        ) + centerOfScreen
        val stub = connectionConfig.stubLength * scale
        // The second value of each returned pair is taken as the curve's end point on that side.
        val curveStart = calculateStubAndCurvePoints(start, connection.fromSide, stub).second
        val curveEnd = calculateStubAndCurvePoints(end, connection.toSide, stub).second
        val (c1, c2) = calculateControlPoints(
            curveStart, curveEnd, connection.fromSide, connection.toSide,
            connectionConfig.controlPointFactor, start, end, connectionConfig.maxArcHeight * scale,
        )
        // Evaluates the cubic Bézier at 16 equal steps of t; at t = 0.5 the weights are 1/8, 3/8,
        // 3/8 and 1/8.
        val curve = (0..CURVE_SEGMENTS).map { i ->
            val t = i / CURVE_SEGMENTS.toFloat()
            val u = 1f - t
            curveStart * (u * u * u) + c1 * (3 * u * u * t) + c2 * (3 * u * t * t) + curveEnd * (t * t * t)
        }
        (listOf(start) + curve + end).zipWithNext().any { (a, b) ->
            distanceToSegment(cursorPosition, a, b) <= tolerance
        }
    }?.let { SelectedConnection(it) }
}

/**
 * Projects p onto ab and clamps t to 0..1: with a (0, 0) and b (10, 0), p (5, 5) gives 5, and p
 * (15, 0) clamps to b and also gives 5. A zero-length segment measures to a.
 */
private fun distanceToSegment(p: Offset, a: Offset, b: Offset): Float {
    val ab = b - a
    val lengthSquared = ab.getDistanceSquared()
    val t = if (lengthSquared == 0f) 0f else (((p - a).x * ab.x + (p - a).y * ab.y) / lengthSquared).coerceIn(0f, 1f)
    return (p - (a + ab * t)).getDistance()
}
