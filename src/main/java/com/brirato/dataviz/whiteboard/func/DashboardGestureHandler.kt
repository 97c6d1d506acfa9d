/*
 * Turns pointer input on a whiteboard canvas into whiteboard actions. Taps and double taps report
 * shape or connection actions. Single-pointer drags draw stylus strokes, drag out a connection,
 * move or resize a shape, or pan the view, and two-pointer gestures change the zoom. Each callback
 * passes the pointer position, center of screen, zoom and user coordinate to getMapPosition and
 * tests the result against the current shapes. onDragStart records a drag in dragActionState,
 * onGesture grows it, and onDragEnd commits and clears it, so a drag takes effect only when the
 * three run in that order.
 */
package com.brirato.dataviz.whiteboard.func

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.brirato.dataviz.core.whiteboard.model.Action
import com.brirato.dataviz.core.whiteboard.model.AddShapeConnection
import com.brirato.dataviz.core.whiteboard.model.BoxSide
import com.brirato.dataviz.core.whiteboard.model.ConnectionConfig
import com.brirato.dataviz.core.whiteboard.model.DragAction
import com.brirato.dataviz.core.whiteboard.model.DragType
import com.brirato.dataviz.core.whiteboard.model.Shape
import com.brirato.dataviz.core.whiteboard.model.ShapeConnection
import com.brirato.dataviz.core.whiteboard.model.StylusPoint
import com.brirato.dataviz.core.whiteboard.model.getAllSides
import com.brirato.gesture.PointerRequisite
import com.brirato.gesture.detectPointerTransformGestures

/**
 * Every input is a State or a plain value. Reading .value inside each callback lets an event see
 * the latest shapes, zoom and callbacks without rebuilding this handler. Only dragActionState and
 * cursorPositionState are written here; centerOfScreenState is only read.
 */
internal class DashboardGestureHandler<ShapeType : Shape<Id>, Id>(
    private val currentConsume: State<Boolean>,
    private val currentOnScrollChange: State<(Offset) -> Unit>,
    private val centerOfScreenState: MutableState<Offset>,
    private val shapes: State<List<ShapeType>>,
    private val connections: State<List<ShapeConnection<Id>>>,
    private val zoomState: State<Float>,
    private val userCoordinateState: State<Offset>,
    private val actionState: State<Action<ShapeType, Id>?>,
    private val minShapeSize: Float,
    private val dragActionState: MutableState<DragAction<Id>?>,
    private val cursorPositionState: MutableState<Offset>,
    private val roundToNearestState: State<Int?>,
    private val currentOnClick: State<() -> Unit>,
    private val currentOnActionSet: State<(Action<ShapeType, Id>?) -> Unit>,
    private val currentConnectionConfig: State<ConnectionConfig>,
    private val isDrawingState: State<Boolean>,
    private val circleRadiusState: State<Float?>,
    private val currentOnDrawStart: State<(StylusPoint) -> Unit>,
    private val currentSizeRound: State<Float>,
    private val currentOnDrawChange: State<(StylusPoint) -> Unit>,
    private val currentOnUserCoordinateChange: State<(Offset) -> Unit>,
    private val currentOnZoomChange: State<(Float) -> Unit>,
    private val currentOnDrawEnd: State<() -> Unit>,
    private val currentOnAddConnection: State<(AddShapeConnection<Id>) -> Unit>,
    private val currentOnMoveShape: State<(Int, Offset) -> Unit>,
    private val currentOnResizeShape: State<(Int, Offset, Offset) -> Unit>,
) : PointerInputEventHandler {
    // The pointer-input system calls this with a PointerInputScope, and the density used below for
    // pixDensity comes from that scope.
    override suspend fun PointerInputScope.invoke() {
        // consume and onMouseScroll are read once, when this call is made, not on every event, so
        // later changes to those two states do not reach this running detector.
        detectPointerTransformGestures(
            consume = currentConsume.value,
            numberOfPointers = 0,
            requisite = PointerRequisite.GreaterThan,
            onMouseScroll = currentOnScrollChange.value,
            onTap = { tapPos ->
                if (centerOfScreenState.value != Offset.Zero) {
                    // This runs only when centerOfScreenState is not Offset.Zero. onDoubleTap and
                    // onDragStart use the same guard, but onGesture and onDragEnd do not.
                    val currentShapes = shapes.value
                    val currentConnections = connections.value
                    // A zoom of 0 falls back to 1, so zero is never passed on as the zoom. For
                    // example, 0f gives 1f and 2f stays 2f.
                    val currentZoom = zoomState.value.takeIf { it != 0f } ?: 1f
                    // onClick fires for every tap that passes the guard, before the hit test and
                    // whatever its outcome.
                    currentOnClick.value()

                    val tapPosition = getMapPosition(
                        tapPos,
                        centerOfScreenState.value,
                        currentZoom,
                        userCoordinateState.value
                    )
                    // lastOrNull picks the last shape in list order that contains the point, so
                    // when shapes overlap the later one wins.
                    val tappedShape = currentShapes.lastOrNull { shape ->
                        isInShape(tapPosition, shape.position, shape.size)
                    }

                    if (tappedShape != null) {
                        // A tap on the shape that is already double-clicked sets nothing, which
                        // keeps the DoubleClicked action. A tap on any other shape replaces it
                        // with a ShapeAction.
                        if (actionState.value is Action.DoubleClicked) {
                            if ((actionState.value as Action.DoubleClicked).shape.id != tappedShape.id) {
                                currentOnActionSet.value(Action.ShapeAction(tappedShape))
                            }
                        } else {
                            currentOnActionSet.value(Action.ShapeAction(tappedShape))
                        }
                    } else {
                        // Connections are searched only when no shape was hit, so a shape lying
                        // over a connection takes the tap. The search also receives the drag
                        // action, the cursor position and 1/density, which is 0.5 at density 2.
                        val tappedConnection = findConnection(
                            shapeRadius = minShapeSize,
                            nodes = currentShapes,
                            connections = currentConnections,
                            dragAction = dragActionState.value,
                            cursorPosition = cursorPositionState.value,
                            centerOfScreen = centerOfScreenState.value,
                            userCoordinate = userCoordinateState.value,
                            zoom = currentZoom,
                            connectionConfig = currentConnectionConfig.value,
                            roundingNearest = roundToNearestState.value,
                            pixDensity = 1f / density
                        )
                        // If neither a shape nor a connection is hit, the current action stays as
                        // it is, unlike a double tap on empty space.
                        if (tappedConnection != null) {
                            currentOnActionSet.value(Action.Connection(tappedConnection))
                        }
                    }
                }
            },
            onDoubleTap = { tapPos ->
                if (centerOfScreenState.value != Offset.Zero) {
                    val currentShapes = shapes.value
                    val currentZoom = zoomState.value.takeIf { it != 0f } ?: 1f
                    val tapPosition = getMapPosition(
                        tapPos,
                        centerOfScreenState.value,
                        currentZoom,
                        userCoordinateState.value
                    )
                    val tappedShape = currentShapes.lastOrNull { shape ->
                        isInShape(tapPosition, shape.position, shape.size)
                    }

                    // A double tap on a shape always sets DoubleClicked for that shape. A double
                    // tap on empty space clears the action by passing null.
                    if (tappedShape != null) {
                        currentOnActionSet.value(Action.DoubleClicked(tappedShape))
                    } else {
                        currentOnActionSet.value(null)
                    }
                }
            },
            onHover = { cursorPositionState.value = it },
            onDragStart = { change ->
                if (centerOfScreenState.value != Offset.Zero) {
                    val currentShapes = shapes.value
                    val currentZoom = zoomState.value.takeIf { it != 0f } ?: 1f
                    val tapPosition = getMapPosition(
                        change.position,
                        centerOfScreenState.value,
                        currentZoom,
                        userCoordinateState.value
                    )

                    // While drawing, the drag starts a stroke with a fixed pressure of 0.5 and
                    // timestamp 0, and no drag action is stored.
                    if (isDrawingState.value) {
                        currentOnDrawStart.value(
                            StylusPoint(tapPosition.x, tapPosition.y, 0.5f, timestamp = 0L)
                        )
                    } else {
                        // A null result leaves dragActionState null, so onGesture pans the view
                        // instead of dragging anything.
                        val shapeMovingResult = getShapeGlobalDragType(
                            pos = tapPosition,
                            shapes = currentShapes,
                            action = actionState.value,
                            sizeRound = currentSizeRound.value,
                            circleRadius = circleRadiusState.value
                        )
                        // accelerate means different things per type. For Connection and Resize it
                        // starts at zero and collects the pan offset. For ShapeDrag it starts at
                        // the shape position, so it ends as the shape's new absolute position,
                        // which onDragEnd passes to onMoveShape.
                        dragActionState.value = shapeMovingResult?.let { (dragType, shape) ->
                            when (dragType) {
                                is DragType.Connection -> DragAction(
                                    rootPosition = shape.position,
                                    accelerate = Offset.Zero,
                                    dragType = DragType.Connection(
                                        startShapeId = shape.id,
                                        startShapeType = dragType.startShapeType,
                                        currentShape = shape
                                    )
                                )

                                is DragType.Resize -> DragAction(
                                    rootPosition = tapPosition,
                                    accelerate = Offset.Zero,
                                    dragType = dragType
                                )

                                is DragType.ShapeDrag -> DragAction(
                                    rootPosition = shape.position,
                                    accelerate = shape.position,
                                    dragType = dragType
                                )
                            }
                        }
                    }
                }
            },
            onGesture = { _, pan, zoom, _, mainChange, changes ->
                val currentZoom = zoomState.value.takeIf { it != 0f } ?: 1f
                val tapPosition = getMapPosition(
                    mainChange.position,
                    centerOfScreenState.value,
                    currentZoom,
                    userCoordinateState.value
                )

                if (changes.size == 1) {
                    // Only a single pointer draws or drags. With two pointers only the zoom is
                    // applied and the pan is ignored, and any other pointer count does nothing.
                    if (isDrawingState.value) {
                        val pressure = extractPressure(change = mainChange)
                        val (tiltX, tiltY) = extractTilt(change = mainChange)
                        // Pressure is scaled by 15 and clamped to 2..20. Pressure 0.5 gives 7.5,
                        // 0.1 gives 1.5 raised to 2, and 2.0 gives 30 lowered to 20.
                        val strokeWidth = (pressure * 15f).coerceIn(2f, 20f)

                        currentOnDrawChange.value(
                            StylusPoint(
                                x = tapPosition.x,
                                y = tapPosition.y,
                                pressure = pressure,
                                tiltX = tiltX,
                                tiltY = tiltY,
                                strokeWidth = strokeWidth,
                                timestamp = 0L
                            )
                        )
                    } else {
                        // Dividing by zoom turns the screen pan into map units: a pan of (10, 0)
                        // at zoom 2 becomes (5, 0).
                        val tempPan = pan / currentZoom

                        val dragAction = dragActionState.value
                        if (dragAction != null) {
                            // An active drag only accumulates the offset in dragActionState. The
                            // shape is not moved or resized until onDragEnd.
                            dragActionState.value = dragAction.copy(
                                accelerate = dragAction.accelerate + tempPan,
                            )
                        } else {
                            // Without a drag action the view pans, moving the user coordinate
                            // opposite to the pointer. At user coordinate (100, 100), the (5, 0)
                            // pan above gives (95, 100).
                            currentOnUserCoordinateChange.value(userCoordinateState.value - tempPan)
                        }
                    }
                } else if (changes.size == 2) {
                    // The gesture's zoom factor multiplies the current zoom, so 1.5 times 1.2
                    // gives 1.8. No bounds are applied to the result here.
                    val finalZoom = currentZoom * zoom
                    currentOnZoomChange.value(finalZoom)
                }
            },
            onDragEnd = { change ->
                if (isDrawingState.value) {
                    // The drawing path ends the stroke without touching dragActionState.
                    currentOnDrawEnd.value()
                } else {
                    val currentShapes = shapes.value
                    val currentZoom = zoomState.value.takeIf { it != 0f } ?: 1f
                    val tapPosition = getMapPosition(
                        change.position,
                        centerOfScreenState.value,
                        currentZoom,
                        userCoordinateState.value
                    )

                    // Nothing is committed when no drag action was set at drag start.
                    val dragAction = dragActionState.value
                    if (dragAction != null) {
                        val dragType = dragAction.dragType
                        when (dragType) {
                            is DragType.Connection -> {
                                // The first matching side of each shape counts; a later shape overrides an earlier one
                                var endShape: Pair<ShapeType, BoxSide>? = null
                                for (shape in currentShapes) {
                                    for (side in getAllSides()) {
                                        val isInSide = isInSidePosition(
                                            mousePos = tapPosition,
                                            shapePos = shape.position,
                                            shapeSize = shape.size,
                                            side = side,
                                            radius = currentSizeRound.value / 2f
                                        )
                                        // An end side matches within a radius of half of
                                        // sizeRound, for example 6 for a sizeRound of 12.
                                        if (isInSide) {
                                            endShape = shape to side
                                            break
                                        }
                                    }
                                }
                                // A connection drag released away from every side adds nothing,
                                // but the drag action is still cleared below.
                                if (endShape != null) {
                                    currentOnAddConnection.value(
                                        AddShapeConnection(
                                            startShapeId = dragType.startShapeId,
                                            endShapeId = endShape.first.id,
                                            startShapeType = dragType.startShapeType,
                                            endShapeType = endShape.second
                                        )
                                    )
                                }
                            }

                            is DragType.ShapeDrag -> {
                                // The shape is looked up by id in the list as it stands at drag
                                // end. If that id is no longer present, indexOfFirst gives -1 and
                                // the move is skipped.
                                val currentIndex = currentShapes.indexOfFirst { it.id == dragType.shapeId }
                                if (currentIndex != -1) {
                                    currentOnMoveShape.value(currentIndex, dragAction.accelerate)
                                }
                            }

                            is DragType.Resize -> {
                                // Each resize is found by id in the same way and skipped when the
                                // id is missing.
                                val drag = dragType.type
                                val currentIndex = currentShapes.indexOfFirst { it.id == dragType.shapeId }
                                if (currentIndex != -1) {
                                    val currentShape = currentShapes[currentIndex]
                                    val rPoff = currentShape.position
                                    val rSize = currentShape.size

                                    val rnt = roundToNearestState.value
                                    val accelerate = dragAction.accelerate
                                    // The accumulated offset and the rounding step feed both
                                    // helpers. The new position is the old position plus
                                    // resizePosition, and the new size is the old size plus
                                    // resizeSize, passed through keepCurrentOrMin with
                                    // minShapeSize.
                                    val npos = resizePosition(accelerate, drag, rnt)
                                    val nsize = resizeSize(accelerate, drag, rnt)
                                    currentOnResizeShape.value(
                                        currentIndex,
                                        (rPoff + npos),
                                        keepCurrentOrMin(rSize + nsize, minShapeSize)
                                    )
                                }
                            }
                        }
                        // The drag action is cleared after every commit, including one that found
                        // no target. The next single-pointer gesture therefore pans the view until
                        // onDragStart sets a new drag action.
                        dragActionState.value = null
                    }
                }
            }
        ) {}
    }
}
