/*
 * Tests the Graph composable rendered off-screen in an ImageComposeScene, with frames and pointer
 * events driven by hand. GraphScene keeps nodes, coordinates, connections and the watched id in
 * snapshot state, so a test can change them between frames. It records the callbacks as text in
 * calls and keeps the last emitted coordinates and watch position. Tests check pixels, callback
 * records and the UltraFastEngine's positions. Together they cover layout, tapping, dragging,
 * panning and zooming, watching, group hulls, atlas icons, popups and waking the engine.
 */
package com.brirato.dataviz.graph

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.scene.ComposeScenePointer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.brirato.dataviz.core.graph.engine.impl.ultra.UltraFastEngine
import com.brirato.dataviz.core.graph.model.Connection
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphSettings
import com.brirato.dataviz.core.graph.model.GroupIndex
import com.brirato.dataviz.core.graph.model.GroupModel
import com.brirato.dataviz.core.graph.model.GroupSettings
import com.brirato.dataviz.core.graph.model.ViewSettings
import com.brirato.dataviz.func.rememberPainterFromComposable
import com.brirato.dataviz.graph.features.atlas.AtlasLayers
import com.brirato.dataviz.graph.ui.Graph
import com.brirato.dataviz.whiteboard.isLike
import kotlinx.coroutines.Dispatchers
import java.awt.EventQueue
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The colour of a node circle; pixels are compared with it through isLike.
 */
private val NodeColor = Color(0xFF4C6EF5)

/**
 * A 400x300 Graph at density 1 whose layout runs on the test thread, one step a rendered frame.
 * Node 1 at (-100,0) links to node 2 at (0,0); node 3 sits alone at (100,0): screen x 100, 200, 300, y 150.
 */
@OptIn(ExperimentalComposeUiApi::class)
class GraphScene(
    settings: GraphSettings = GraphSettings(isMoving = false),
    groupModel: GroupModel<Int> = GroupModel.empty(),
    reheatOnUpdate: Boolean = false,
    icon: Boolean = false,
) {
    // The real engine; its positions show where a node ended up after layout.
    val engine = UltraFastEngine<Int, String>()
    // Snapshot state, so an assignment from a test reaches Graph at the next render.
    var nodes by mutableStateOf((1..3).map { GraphNode(it, "n$it", "") })
    var coordinates by mutableStateOf(mapOf(1 to Offset(-100f, 0f), 2 to Offset.Zero, 3 to Offset(100f, 0f)))
    var connections by mutableStateOf(mapOf(1 to listOf(Connection(2))))
    // Id of the node to watch; null watches none.
    var watch by mutableStateOf<Int?>(null)
    // Text records of the click, pan and zoom callbacks, in the order they came.
    val calls = mutableListOf<String>()
    // The last map passed to onCoordinatesUpdate.
    var emitted: Map<Int, Offset> = emptyMap()
    var watched = Offset.Zero
    // Event timestamp; each send adds one, so events arrive in order.
    private var time = 0L
    // Frame counter; frame n is rendered at n * 16 ms, in nanoseconds.
    private var frame = 0L

    // At density 1 a dp is one pixel; with zoom 1 and userPosition zero, graph point (x,y) shows
    // at screen (x+200, y+150).
    val scene: ImageComposeScene = ImageComposeScene(400, 300, Density(1f)) {
        // With icon set, a 30 dp red square becomes a painter under key "red"; getIconKey gives
        // that key to node 1 only.
        val painter = if (icon) rememberPainterFromComposable<Unit> { Box(Modifier.size(30.dp).background(Color.Red)) } else null
        Graph(
            settings = settings, engine = engine, consume = true, userPosition = Offset.Zero, zoom = 1f,
            atlasLayers = AtlasLayers(listOfNotNull(painter?.let { "red" to it }).toMap()),
            getIconKey = { id, _ -> "red".takeIf { id == 1 } },
            groupModel = groupModel, isImmediateReheatOnUpdate = reheatOnUpdate,
            stateNodes = nodes, coordinates = coordinates, velocities = emptyMap(), connections = connections,
            onPanDelta = { calls += "pan $it" },
            onWatchPosition = { watched = it },
            onZoomChange = { pinch, amount -> calls += "zoom $pinch $amount" },
            watchNodeId = watch, io = Dispatchers.Unconfined,
            onNodeClick = { calls += "click ${it.id}" },
            onCoordinatesUpdate = { emitted = it },
            customPopup = { Box(Modifier.size(20.dp).background(Color.Red)) },
        )
    }

    // Two frames so the first composition and layout are done before any test acts.
    init {
        frames(2)
    }

    // sleepMs adds real time after each frame, for tests that need the layout to advance between
    // frames.
    fun frames(count: Int, sleepMs: Long = 0): Unit = repeat(count) {
        render()
        if (sleepMs > 0) Thread.sleep(sleepMs)
    }

    fun send(type: PointerEventType, x: Float, y: Float) = scene.sendPointerEvent(type, Offset(x, y), timeMillis = time++)

    // Ten moves with a frame after each, then a release; equal start and end points make it a tap.
    fun drag(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        // Puts a second of event time between gestures, since detectPointerTransformGestures
        // measures double taps by event uptime.
        time += 1000
        // A move before the press, so hover state already matches the press point.
        send(PointerEventType.Move, fromX, fromY)
        send(PointerEventType.Press, fromX, fromY)
        for (i in 1..10) {
            send(PointerEventType.Move, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10)
            frames(1, sleepMs = 15)
        }
        send(PointerEventType.Release, toX, toY)
        // Two frames so the state the release caused is drawn.
        frames(2)
    }

    // Compose applies state writes on the AWT event thread: let it finish before the frame is drawn.
    private fun render() = EventQueue.invokeAndWait { Snapshot.sendApplyNotifications() }.let { scene.render(frame++ * 16_000_000L) }

    // Renders a new frame, which advances the frame counter, and reads one pixel.
    fun pixel(x: Int, y: Int): Color = render().toComposeImageBitmap().toPixelMap()[x, y]
}

class GraphTest {
    /**
     * Every scene made in a test, so each is closed afterwards.
     */
    private val scenes = mutableListOf<GraphScene>()
    private fun graph(scene: GraphScene) = scene.also { scenes += it }

    @AfterTest
    fun close() = scenes.forEach { it.scene.close() }

    @Test
    fun engineLaysOutAndDrawsTheNodes() {
        val g = graph(GraphScene(GraphSettings()))
        // Empty coordinates leave the moving engine to place all three nodes.
        g.coordinates = emptyMap()
        g.frames(80, sleepMs = 15)
        val laidOut = g.emitted
        assertEquals(setOf(1, 2, 3), laidOut.keys)
        assertTrue((laidOut.getValue(1) - laidOut.getValue(3)).getDistance() > 30f, "nodes are pushed apart")
        // Engine position plus the screen centre (200,150) gives node 3's pixel.
        val at = g.engine.positions.getValue(3) + Offset(200f, 150f)
        assertTrue(g.pixel(at.x.toInt(), at.y.toInt()).isLike(NodeColor))

        // Given coordinates override the layout: node 3 at (0,100) shows at (200,250).
        g.coordinates = mapOf(1 to Offset(-150f, -100f), 2 to Offset(150f, -100f), 3 to Offset(0f, 100f))
        g.frames(3)
        assertTrue(g.pixel(200, 250).isLike(NodeColor))
    }

    @Test
    fun tappingANodeClicksIt() {
        val g = graph(GraphScene())
        // The first tap hits node 3's centre (300,150); the second, at empty (250,250), calls
        // nothing.
        g.drag(300f, 150f, 300f, 150f)
        g.drag(250f, 250f, 250f, 250f)
        assertEquals(listOf("click 3"), g.calls)
    }

    @Test
    fun draggingANodeMovesItNotTheView() {
        val g = graph(GraphScene())
        // Pressed 3 px off centre and dragged down 80: the node moves by the drag without snapping
        // to the pointer, so it ends at exactly (100,80) and no pan is reported.
        g.drag(303f, 150f, 303f, 230f)
        assertEquals(emptyList(), g.calls)
        assertTrue(g.pixel(300, 230).isLike(NodeColor))
        assertEquals(Offset(100f, 80f), g.emitted.getValue(3))
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun emptySpacePansWheelAndPinchZoom() {
        val g = graph(GraphScene())
        // The press lands on empty space below node 2, so the 60 px drag pans; the x parts of the
        // pan records add up to 60.
        g.drag(200f, 250f, 260f, 250f)
        assertEquals(60f, g.calls.sumOf { it.substringAfter("pan Offset(").substringBefore(",").toDouble() }.toFloat())
        g.calls.clear()
        // A wheel step of -1 gives "zoom false -1.0"; two pointers spreading from 40 to 80 px
        // apart give a pinch of 2.0.
        g.scene.sendPointerEvent(PointerEventType.Scroll, Offset(200f, 250f), scrollDelta = Offset(0f, -1f))
        fun pointers(spread: Float) = listOf(
            ComposeScenePointer(PointerId(1), Offset(200f - spread, 250f), pressed = true),
            ComposeScenePointer(PointerId(2), Offset(200f + spread, 250f), pressed = true),
        )
        g.scene.sendPointerEvent(PointerEventType.Press, pointers(20f), timeMillis = 50_000)
        g.scene.sendPointerEvent(PointerEventType.Move, pointers(40f), timeMillis = 50_010)
        assertEquals(listOf("zoom false -1.0", "zoom true 2.0"), g.calls)
    }

    @Test
    fun watchedNodeKeepsTheCameraOnIt() {
        val g = graph(GraphScene())
        // Node 3 sits at graph (100,0); the reported watch position is its negation.
        g.watch = 3
        g.frames(5, sleepMs = 20)
        assertEquals(-Offset(100f, 0f), g.watched)
    }

    @Test
    fun groupsGetHullsAndAreHeldTogether() {
        val g = graph(GraphScene(GraphSettings(groupSettings = GroupSettings(enabled = true)), GroupModel(mapOf("a" to listOf(1, 2)))))
        g.frames(20, sleepMs = 15)
        val one = g.engine.positions.getValue(1)
        val two = g.engine.positions.getValue(2)
        // The midpoint of nodes 1 and 2, 10 px above their line, so it misses the circles and
        // lands inside the hull.
        val between = (one + two) / 2f + Offset(200f, 140f)
        val tint = g.pixel(between.x.toInt(), between.y.toInt())
        assertTrue(tint.alpha > 0f && !tint.isLike(NodeColor), "hull drawn between the group's nodes")
        // 30 px above node 3, which is in no group, so the pixel must stay transparent.
        val lone = g.engine.positions.getValue(3) + Offset(200f, 120f)
        assertEquals(0f, g.pixel(lone.x.toInt(), lone.y.toInt()).alpha, "no hull around a node in no group")

        // Unlinked nodes settle nearer each other in a group than out of one.
        fun settledDistance(grouped: Boolean): Float {
            // A separate engine, stepped directly with no connections, compares where nodes 1 and
            // 2 settle with and without their group.
            val engine = UltraFastEngine<Int, String>()
            if (grouped) engine.setGroupData(GroupIndex.build(GroupModel(mapOf("a" to listOf(1, 2)))), GroupSettings(true), 1)
            val nodes = (1..4).map { GraphNode(it, "", "") }
            val coords = mutableMapOf(1 to Offset(-50f, 0f), 2 to Offset(50f, 0f), 3 to Offset(0f, 50f), 4 to Offset(0f, -50f))
            val vels = mutableMapOf<Int, Offset>()
            repeat(300) { engine.step(nodes, null, ViewSettings(), coords, vels, null) }
            assertTrue(engine.isAsleep)
            return (coords.getValue(1) - coords.getValue(2)).getDistance()
        }
        assertTrue(settledDistance(grouped = true) < settledDistance(grouped = false) - 5f)
    }

    @Test
    fun atlasImageIsDrawnInsideTheNode() {
        val g = graph(GraphScene(icon = true))
        g.frames(5, sleepMs = 10)
        // Node 1 at (100,150) shows the red icon; node 2 has no icon key and shows the node
        // colour.
        assertTrue(g.pixel(100, 150).isLike(Color.Red))
        assertTrue(g.pixel(200, 150).isLike(NodeColor))
    }

    @Test
    fun hoveringANodeShowsItsPopup() {
        val g = graph(GraphScene())
        // The popup covers (220,170) only after hovering node 2's centre.
        assertFalse(g.pixel(220, 170).isLike(Color.Red))
        g.send(PointerEventType.Move, 200f, 150f)
        assertTrue(g.pixel(220, 170).isLike(Color.Red))
    }

    @Test
    fun updatesWakeASettledEngineWhenAsked() {
        // Both settings start from a settled engine; adding the link 1→3 leaves it awake only when
        // reheat is set.
        for (reheat in listOf(true, false)) {
            val g = graph(GraphScene(GraphSettings(), reheatOnUpdate = reheat))
            g.frames(300)
            assertTrue(g.engine.isAsleep)
            g.connections = mapOf(1 to listOf(Connection(2), Connection(3)))
            g.frames(3)
            assertEquals(reheat, !g.engine.isAsleep)
        }
    }
}
