/*
 * Renders a pannable, zoomable whiteboard: each shape's content box is placed on screen, arrows
 * and the stroke being drawn go through DrawConnections, and pointer input goes to a
 * DashboardGestureHandler. The handler is built once for each minShapeSize and gets every other
 * argument through rememberUpdatedState holders, so it reads current values without being rebuilt.
 * It also gets three mutable states: the screen centre, the drag in progress and the cursor
 * position. The body reads those same states on each recomposition to choose the pointer icon and
 * to place the shapes, so it stays in step with whatever the handler changes.
 */
package com.brirato.dataviz.whiteboard.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.brirato.dataviz.core.whiteboard.model.Action
import com.brirato.dataviz.core.whiteboard.model.AddShapeConnection
import com.brirato.dataviz.core.whiteboard.model.ConnectionConfig
import com.brirato.dataviz.core.whiteboard.model.DragAction
import com.brirato.dataviz.core.whiteboard.model.Shape
import com.brirato.dataviz.core.whiteboard.model.ShapeConnection
import com.brirato.dataviz.core.whiteboard.model.StylusPoint
import com.brirato.dataviz.whiteboard.func.DashboardGestureHandler
import com.brirato.dataviz.whiteboard.func.absoluteOffset
import com.brirato.dataviz.whiteboard.func.calculatePointer
import com.brirato.dataviz.whiteboard.func.calculateShapeParams
import com.brirato.dataviz.whiteboard.func.getMapPosition

/**
 * A whiteboard of [shapes] joined by [connections]. A board position `p` is shown at
 * `(p - userCoordinate) * zoom` from the centre of the view. [shapeContent] draws a shape inside its box.
 *
 * [sizeRound] is the diameter of the side handles of the selected shape, [circleRadius] the radius of its
 * corner handles; [stylusPoints] is the stroke being drawn, and [connectionDragBlankId] the id of the
 * arrow drawn while a connection is dragged.
 */
@Composable
fun <ShapeType : Shape<Id>, Id> Dashboard(
    shapes: List<ShapeType>,
    connections: List<ShapeConnection<Id>>,
    zoom: Float,
    userCoordinate: Offset,
    action: Action<ShapeType, Id>?,
    connectionDragBlankId: Id,
    onActionSet: (Action<ShapeType, Id>?) -> Unit,
    onUserCoordinateChange: (Offset) -> Unit,
    onZoomChange: (Float) -> Unit,
    onMoveShape: (Int, Offset) -> Unit,
    onResizeShape: (Int, Offset, Offset) -> Unit,
    onAddConnection: (AddShapeConnection<Id>) -> Unit,
    modifier: Modifier = Modifier,
    minShapeSize: Float = 40f,
    roundToNearest: Int? = null,
    connectionConfig: ConnectionConfig = ConnectionConfig(),
    isDrawing: Boolean = false,
    stylusPoints: List<StylusPoint> = emptyList(),
    sizeRound: Float = 16f,
    circleRadius: Float? = 8f,
    detectionPercent: Float = 0.1f,
    consume: Boolean = true,
    selectedConnectionStrokeWidth: Float = 4f,
    lineColor: Color = Color.DarkGray,
    drawColor: Color = Color.Blue,
    onClick: () -> Unit = {},
    onScrollChange: (Offset) -> Unit = {},
    onDrawStart: (StylusPoint) -> Unit = {},
    onDrawChange: (StylusPoint) -> Unit = {},
    onDrawEnd: () -> Unit = {},
    shapeContent: @Composable (ShapeType) -> Unit,
) {
    // Pixels per dp; it converts the pixel centre to dp for shape placement and reaches
    // calculatePointer as 1 / density.
    val density = LocalDensity.current.density
    // Centre of the board in pixels, written by onSizeChanged; it stays Zero until the first
    // measure, so a frame drawn before then places shapes around the top-left corner.
    val centerOfScreenState = remember { mutableStateOf(Offset.Zero) }
    // The drag in progress, or null; the gesture handler and DrawConnections both get the state
    // object itself, not a snapshot of its value.
    val dragActionState = remember { mutableStateOf<DragAction<Id>?>(null) }
    // Last pointer position in screen pixels, the input to getMapPosition below.
    val cursorPositionState = remember { mutableStateOf(Offset.Zero) }

    // Each holder is rewritten on every recomposition, so the long-lived handler sees the newest
    // argument and not the one captured when it was built.
    val currentConsume = rememberUpdatedState(consume)
    val currentOnScrollChange = rememberUpdatedState(onScrollChange)
    val shapesState = rememberUpdatedState(shapes)
    val connectionsState = rememberUpdatedState(connections)
    val zoomState = rememberUpdatedState(zoom)
    val userCoordinateState = rememberUpdatedState(userCoordinate)
    val actionState = rememberUpdatedState(action)
    val roundToNearestState = rememberUpdatedState(roundToNearest)
    val currentOnClick = rememberUpdatedState(onClick)
    val currentOnActionSet = rememberUpdatedState(onActionSet)
    val currentConnectionConfig = rememberUpdatedState(connectionConfig)
    val isDrawingState = rememberUpdatedState(isDrawing)
    val circleRadiusState = rememberUpdatedState(circleRadius)
    val currentOnDrawStart = rememberUpdatedState(onDrawStart)
    val currentSizeRound = rememberUpdatedState(sizeRound)
    val currentOnDrawChange = rememberUpdatedState(onDrawChange)
    val currentOnUserCoordinateChange = rememberUpdatedState(onUserCoordinateChange)
    val currentOnZoomChange = rememberUpdatedState(onZoomChange)
    val currentOnDrawEnd = rememberUpdatedState(onDrawEnd)
    val currentOnAddConnection = rememberUpdatedState(onAddConnection)
    val currentOnMoveShape = rememberUpdatedState(onMoveShape)
    val currentOnResizeShape = rememberUpdatedState(onResizeShape)
    // minShapeSize goes in as a plain value rather than a holder, so the handler must be rebuilt
    // whenever it changes; pointerInput is keyed on it as well.
    val gestures = remember(minShapeSize) {
        DashboardGestureHandler(
            currentConsume, currentOnScrollChange, centerOfScreenState, shapesState, connectionsState,
            zoomState, userCoordinateState, actionState, minShapeSize, dragActionState, cursorPositionState,
            roundToNearestState, currentOnClick, currentOnActionSet, currentConnectionConfig, isDrawingState,
            circleRadiusState, currentOnDrawStart, currentSizeRound, currentOnDrawChange,
            currentOnUserCoordinateChange, currentOnZoomChange, currentOnDrawEnd, currentOnAddConnection,
            currentOnMoveShape, currentOnResizeShape,
        )
    }

    // Reading .value here subscribes this composition, so a write from the handler recomposes the
    // board.
    val centerOfScreen = centerOfScreenState.value
    val cursorPosition = cursorPositionState.value
    val dragAction = dragActionState.value
    // Picks the hover icon from the cursor's board position; by the mapping in the KDoc, with zoom
    // 2 and userCoordinate (10,0), board point (60,0) is shown 100 px right of the centre.
    val pointer = calculatePointer(
        minShapeSize, shapes, getMapPosition(cursorPosition, centerOfScreen, zoom, userCoordinate), connections,
        zoom, connectionConfig, userCoordinate, centerOfScreen, cursorPosition, action, dragAction, sizeRound,
        detectionPercent, circleRadius, roundToNearest, 1f / density,
    )

    // onSizeChanged reports pixels, so an 800x600 board gets the centre (400,300).
    Box(
        modifier
            .fillMaxSize()
            .onSizeChanged { centerOfScreenState.value = Offset(it.width / 2f, it.height / 2f) }
            .pointerInput(minShapeSize, gestures)
            .pointerHoverIcon(pointer.icon)
    ) {
        // Shapes are drawn in list order, so later ones paint over earlier ones;
        // getShapeGlobalDragType also takes the last hit as the topmost shape.
        shapes.forEach { shape ->
            val params = calculateShapeParams(minShapeSize, shape, zoom, density, userCoordinate, dragAction, roundToNearest)
            // calculatedOffset is the shape centre's dp offset from the screen centre; at density
            // 2 an 800x600 px board has its centre at (200,150) dp, so an offset of (30,-10) puts
            // the shape centre at (230,140).
            val centre = centerOfScreen / density + Offset(params.calculatedOffset.x.value, params.calculatedOffset.y.value)
            // Subtracting half the size turns the centre into the top-left corner; a (100,60)
            // shape at (230,140) starts at (180,110).
            Box(Modifier.absoluteOffset(centre - params.size / 2f).size(params.size.x.dp, params.size.y.dp)) {
                shapeContent(shape)
            }
        }
        // Drawn after the shapes in the same Box, so arrows paint over shape content; it gets
        // dragActionState itself, so it reads the drag at draw time.
        DrawConnections(
            minShapeSize, Modifier, connectionDragBlankId, zoom, centerOfScreen, cursorPosition, userCoordinate,
            selectedConnectionStrokeWidth, lineColor, drawColor, roundToNearest, shapes, connections, stylusPoints,
            dragActionState, connectionConfig, action,
        )
    }
}
