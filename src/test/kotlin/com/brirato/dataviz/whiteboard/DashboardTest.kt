/*
 * Renders a Dashboard composable into an off-screen ImageComposeScene, drives it with synthetic
 * pointer events, then checks the callbacks it fires and the colours of the pixels it draws. Board
 * owns every piece of state the Dashboard reads and logs callbacks into calls, so a test acts
 * through tap, drag or send and then inspects calls, action or a pixel. State written directly
 * only reaches a frame after render() flushes snapshot notifications, which is why tests render
 * between changing state and sampling. The checks cover pan and zoom, selection, moving, resizing,
 * connecting, pen strokes, empty-board gestures and pointer icons.
 */
package com.brirato.dataviz.whiteboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.scene.ComposeScenePointer
import androidx.compose.ui.unit.Density
import com.brirato.dataviz.core.whiteboard.model.Action
import com.brirato.dataviz.core.whiteboard.model.AddShapeConnection
import com.brirato.dataviz.core.whiteboard.model.BoxSide
import com.brirato.dataviz.core.whiteboard.model.ConnectionConfig
import com.brirato.dataviz.core.whiteboard.model.DetectionType
import com.brirato.dataviz.core.whiteboard.model.Shape
import com.brirato.dataviz.core.whiteboard.model.ShapeConnection
import com.brirato.dataviz.core.whiteboard.model.StylusPoint
import com.brirato.dataviz.whiteboard.func.calculatePointer
import com.brirato.dataviz.whiteboard.ui.Dashboard
import java.awt.Cursor
import java.awt.EventQueue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Position is the top-left corner in board units and size is width and height, matching the spans
 * in the Board doc (-150 + 100 = -50, -50 + 60 = 10).
 */
data class Card(override val id: Int, override val position: Offset, override val size: Offset) : Shape<Int>

/**
 * A 400x300 board at density 1, so the screen centre (200, 150) shows board position userCoordinate.
 * Card 1 spans board (-150,-50)..(-50,10), card 2 (50,-30)..(150,30); arrow 7 joins 1's right to 2's left.
 */
@OptIn(ExperimentalComposeUiApi::class)
class Board(roundToNearest: Int? = null) {
    /**
     * Index 0 holds id 1; the shape callbacks report 0 for card 1, so their first argument is the
     * list index, not the id.
     */
    val cards = mutableStateListOf(Card(1, Offset(-150f, -50f), Offset(100f, 60f)), Card(2, Offset(50f, -30f), Offset(100f, 60f)))
    val connections = mutableStateListOf(ShapeConnection(7, 1, 2, BoxSide.RIGHT, BoxSide.LEFT, Color.Red))
    /**
     * Null means nothing is selected; a test can assign it directly (not logged) or read what
     * Dashboard chose through onActionSet.
     */
    var action by mutableStateOf<Action<Card, Int>?>(null)
    var zoom by mutableStateOf(1f)
    var userCoordinate by mutableStateOf(Offset.Zero)
    var drawing by mutableStateOf(false)
    val stroke = mutableStateListOf<StylusPoint>()
    /**
     * Callbacks in firing order: strings for move, resize, scroll, start and end, raw objects for
     * actions and new connections.
     */
    val calls = mutableListOf<Any?>()
    /**
     * Each send takes the next millisecond, and tap and drag first jump 1000 ms, so separate
     * gestures are far apart while bare sends right after a tap land within milliseconds of it.
     */
    private var time = 0L

    /**
     * Rendered once at creation so a layout exists before any event arrives; the green content box
     * is what fills card bodies in the pixel checks.
     */
    val scene = ImageComposeScene(400, 300, Density(1f)) {
        Dashboard(
            shapes = cards, connections = connections, zoom = zoom, userCoordinate = userCoordinate,
            action = action, connectionDragBlankId = -1,
            onActionSet = { action = it; calls += it },
            onUserCoordinateChange = { userCoordinate = it },
            onZoomChange = { zoom = it },
            onMoveShape = { i, p -> calls += "move $i $p" },
            onResizeShape = { i, p, s -> calls += "resize $i $p $s" },
            onAddConnection = { calls += it },
            roundToNearest = roundToNearest, isDrawing = drawing, stylusPoints = stroke, drawColor = Color.Blue,
            onScrollChange = { calls += "scroll $it" },
            onDrawStart = { stroke += it; calls += "start" },
            onDrawChange = { stroke += it },
            onDrawEnd = { calls += "end" },
        ) { Box(Modifier.fillMaxSize().background(Color.Green)) }
    }.also { it.render() }

    /**
     * One mouse-style event at screen coordinates; the clock advances by 1 ms per event.
     */
    fun send(type: PointerEventType, x: Float, y: Float) = scene.sendPointerEvent(type, Offset(x, y), timeMillis = time++)

    /**
     * Move first places the pointer, then Press and Release make the click, and render applies any
     * state the click set.
     */
    fun tap(x: Float, y: Float) {
        time += 1000
        send(PointerEventType.Move, x, y); send(PointerEventType.Press, x, y); send(PointerEventType.Release, x, y)
        render()
    }

    /**
     * Ten equal steps, each rendered so the Dashboard recomposes mid-gesture: 100 to 140 passes
     * 104, 108 … 140. With release false the pointer stays down so a test can look at the
     * in-progress frame.
     */
    fun drag(fromX: Float, fromY: Float, toX: Float, toY: Float, release: Boolean = true) {
        time += 1000
        send(PointerEventType.Move, fromX, fromY)
        send(PointerEventType.Press, fromX, fromY)
        for (i in 1..10) {
            send(PointerEventType.Move, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10)
            render()
        }
        if (release) send(PointerEventType.Release, toX, toY)
        render()
    }

    // Compose applies state writes on the AWT event thread: let it finish before the frame is drawn.
    fun render() = EventQueue.invokeAndWait { Snapshot.sendApplyNotifications() }.let { scene.render() }

    /**
     * Renders a fresh frame first, so the colour reflects state changed since the last render.
     */
    fun pixel(x: Int, y: Int): Color = render().toComposeImageBitmap().toPixelMap()[x, y]
}

/**
 * Compares only RGB, each within 0.25, so antialiased edges still match while a strong tint does
 * not.
 */
fun Color.isLike(other: Color) =
    kotlin.math.abs(red - other.red) < 0.25f && kotlin.math.abs(green - other.green) < 0.25f && kotlin.math.abs(blue - other.blue) < 0.25f

@OptIn(ExperimentalComposeUiApi::class)
class DashboardTest {
    private val background = Color.Transparent

    @Test
    fun shapesAndArrowsFollowPanAndZoom() {
        val board = Board()
        // Arrow starts at card 1's right side, (-50,-20) -> screen (150,130), and runs right from there.
        assertTrue(board.pixel(160, 130).isLike(Color.Red))
        assertTrue(board.pixel(100, 130).isLike(Color.Green))
        board.zoom = 1.5f
        board.userCoordinate = Offset(-20f, 0f)
        // Now (-50,-20) is at ((-50+20)*1.5+200, -20*1.5+150) = (155,120); the card's centre at (80,120).
        assertTrue(board.pixel(170, 120).isLike(Color.Red))
        assertTrue(board.pixel(80, 120).isLike(Color.Green))
        assertTrue(board.pixel(100, 130).isLike(Color.Green))
        assertTrue(!board.pixel(160, 130).isLike(Color.Red))
    }

    @Test
    fun tapsSelectShapesAndConnections() {
        val board = Board()
        // Screen (100, 120) is board (-100, -30), inside card 1.
        board.tap(100f, 120f)
        assertEquals(Action.ShapeAction(board.cards[0]), board.action)
        // A second click at the same spot within a few milliseconds turns the selection into
        // DoubleClicked.
        board.send(PointerEventType.Press, 100f, 120f)
        board.send(PointerEventType.Release, 100f, 120f)
        assertEquals(Action.DoubleClicked(board.cards[0]), board.action)
        // Screen (200, 250) is board (0, 100), empty space, so neither click nor double click
        // selects anything.
        board.tap(200f, 250f)
        board.send(PointerEventType.Press, 200f, 250f)
        board.send(PointerEventType.Release, 200f, 250f)
        assertNull(board.action)
        // A tap a second later at the same place is a single tap again: it selects nothing.
        board.calls.clear()
        board.tap(200f, 250f)
        assertEquals(emptyList(), board.calls)

        // Four pixels above the arrow line (board y -20) is not red before selection, as the bare
        // arrow is thin there.
        assertTrue(!board.pixel(165, 126).isLike(Color.Red))
        board.tap(165f, 130f)
        val selected = assertIs<Action.Connection<Card, Int>>(board.action)
        assertEquals(7, selected.selectedConnection.connection.id)
        // The highlight is wider than the arrow itself.
        assertTrue(board.pixel(165, 126).red > 0.5f && board.pixel(165, 126).green < 0.8f)
    }

    @Test
    fun draggingABodyMovesTheShape() {
        val board = Board()
        // A screen drag of (40, 30) at zoom 1 moves card 1 from (-150, -50) to (-110, -20); one
        // entry is logged for the whole drag, with the final position.
        board.drag(100f, 120f, 140f, 150f)
        assertEquals(listOf<Any?>("move 0 Offset(-110.0, -20.0)"), board.calls)
    }

    @Test
    fun draggingEdgesOfTheSelectedShapeResizesIt() {
        // Sizes and positions from resizing snap to multiples of 10.
        val board = Board(roundToNearest = 10)
        // Selecting card 1 directly, without a tap, exposes its resize edges.
        board.action = Action.ShapeAction(board.cards[0])
        board.render()
        // Right edge (screen x 150) dragged 33 right: rounded to 30.
        board.drag(148f, 110f, 181f, 110f)
        // Top-left corner (screen (50,100)) dragged 20 right and 20 down: the corner follows, the size shrinks.
        board.drag(50f, 100f, 70f, 120f)
        // Left edge dragged past the right one: never below the minimum size of 40.
        board.drag(52f, 110f, 192f, 110f)
        // onResizeShape only logs, so each drag starts from the untouched card (-150, -50,
        // 100x60): width 100 + 33 = 133 snaps to 130; the corner gives 100 - 20 = 80 by 60 - 20 =
        // 40; the left edge moved 140 gives width -40, held at 40 with x at -10.
        assertEquals(
            listOf<Any?>(
                "resize 0 Offset(-150.0, -50.0) Offset(130.0, 60.0)",
                "resize 0 Offset(-130.0, -30.0) Offset(80.0, 40.0)",
                "resize 0 Offset(-10.0, -50.0) Offset(40.0, 60.0)",
            ),
            board.calls,
        )
    }

    @Test
    fun draggingASideHandleConnectsShapes() {
        val board = Board()
        // Selection makes the side handles available for dragging.
        board.action = Action.ShapeAction(board.cards[0])
        board.render()
        // Card 1's bottom handle at board (-100,10), screen (100,160), to card 2's top at (100,-30), screen (300,120).
        board.drag(100f, 160f, 300f, 250f, release = false)
        assertTrue(board.pixel(300, 249).red < 0.5f, "the loose arrow ends under the pointer")
        // Dropped over empty board (board (100, 100)), which logs nothing, so only the second
        // drag's connection appears below.
        board.send(PointerEventType.Release, 300f, 250f)
        board.drag(100f, 160f, 300f, 120f)
        assertEquals(listOf<Any?>(AddShapeConnection(1, 2, BoxSide.BOTTOM, BoxSide.TOP)), board.calls)
    }

    @Test
    fun penDrawsAStroke() {
        val board = Board()
        // With drawing on, drags go to the pen callbacks instead of moving or panning.
        board.drawing = true
        board.render()
        board.drag(200f, 200f, 300f, 200f)
        assertEquals(listOf<Any?>("start", "end"), board.calls)
        // Points are in board units: screen (200, 200) minus centre (200, 150) is (0, 50).
        assertEquals(StylusPoint(0f, 50f, 0.5f, timestamp = 0L), board.stroke.first())
        assertEquals(Offset(100f, 50f), Offset(board.stroke.last().x, board.stroke.last().y))
        assertEquals(15f, board.stroke.last().strokeWidth)
        // The 15-wide stroke along y 200 reaches y 205 but not 215, which lies beyond half its
        // width.
        assertTrue(board.pixel(250, 205).isLike(Color.Blue))
        assertTrue(!board.pixel(250, 215).isLike(Color.Blue))
    }

    @Test
    fun emptyBoardPansZoomsAndScrolls() {
        val board = Board()
        board.zoom = 2f
        board.render()
        // A screen drag of (-40, 20) at zoom 2 is (-20, 10) on the board, and the view moves the
        // opposite way, so userCoordinate becomes (20, -10).
        board.drag(200f, 250f, 160f, 270f)
        assertEquals(Offset(20f, -10f), board.userCoordinate)

        val a = PointerId(1)
        val b = PointerId(2)
        fun pointers(spread: Float, pressedB: Boolean = true) = listOf(
            ComposeScenePointer(a, Offset(200f - spread, 250f), pressed = true),
            ComposeScenePointer(b, Offset(200f + spread, 250f), pressed = pressedB),
        )
        // Pinch with a spread of 20, then 40, then 80: the finger gap goes 40 to 160, four times
        // wider, so zoom goes from 2 to 8.
        board.scene.sendPointerEvent(PointerEventType.Press, pointers(20f), timeMillis = 10_000)
        board.scene.sendPointerEvent(PointerEventType.Move, pointers(40f), timeMillis = 10_010)
        board.render()
        board.scene.sendPointerEvent(PointerEventType.Move, pointers(80f), timeMillis = 10_020)
        assertEquals(8f, board.zoom)
        // Lifting b and then a ends the two-finger gesture before the scroll is sent.
        board.scene.sendPointerEvent(PointerEventType.Release, pointers(80f, pressedB = false), timeMillis = 10_030)
        board.scene.sendPointerEvent(PointerEventType.Release, listOf(ComposeScenePointer(a, Offset(120f, 250f), pressed = false)), timeMillis = 10_040)

        // The wheel reaches onScrollChange as the only logged call, since panning and pinching log
        // nothing.
        board.scene.sendPointerEvent(PointerEventType.Scroll, Offset(200f, 250f), scrollDelta = Offset(0f, 1f))
        assertEquals(listOf<Any?>("scroll Offset(0.0, 1.0)"), board.calls)
    }

    @Test
    fun pointerIconFollowsWhatIsUnderIt() {
        val board = Board()
        val card = board.cards[0]
        // Same geometry as Board at zoom 1 with card 1 selected; the board point is the screen
        // point minus the centre (200, 150).
        fun iconAt(x: Float, y: Float) = calculatePointer(
            40f, board.cards, Offset(x - 200f, y - 150f), board.connections, 1f, ConnectionConfig(), Offset.Zero,
            Offset(200f, 150f), Offset(x, y), Action.ShapeAction(card), null, 16f, 0.1f, 8f, null, 1f,
        )
        // Screen (100, 160) is card 1's bottom handle, (148, 110) its right edge, (165, 130) the
        // arrow and (200, 250) empty board.
        assertEquals(DetectionType.SideBox, iconAt(100f, 160f).type)
        assertEquals(PointerIcon.Hand, iconAt(100f, 160f).icon)
        assertEquals(DetectionType.ResizeBox, iconAt(148f, 110f).type)
        assertEquals(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)), iconAt(148f, 110f).icon)
        assertEquals(DetectionType.Arrow, iconAt(165f, 130f).type)
        assertEquals(PointerIcon.Default, iconAt(200f, 250f).icon)
        assertNull(iconAt(200f, 250f).type)
    }
}
