package com.brirato.dataviz.graph.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.brirato.dataviz.core.graph.engine.DragNodeData
import com.brirato.dataviz.core.graph.engine.IGraphEngine
import com.brirato.dataviz.core.graph.engine.impl.ultra.UltraFastEngine
import com.brirato.dataviz.core.graph.hull.GroupHullController
import com.brirato.dataviz.core.graph.model.Connection
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphSettings
import com.brirato.dataviz.core.graph.model.GroupIndex
import com.brirato.dataviz.core.graph.model.GroupModel
import com.brirato.dataviz.graph.features.atlas.AtlasLayers
import com.brirato.gesture.PointerRequisite
import com.brirato.gesture.detectPointerTransformGestures

import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.CoroutineContext
import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Composable
fun <Id, Data>Graph(
    modifier: Modifier = Modifier,
    textStyle: TextStyle = TextStyle.Default,
    settings: GraphSettings = GraphSettings.default,
    engine: IGraphEngine<Id, Data> = remember { UltraFastEngine() },
    consume: Boolean,
    userPosition: Offset,
    zoom: Float,
    // Optional images rendered inside node circles.
    // Empty for callers that don't pre-load icons.
    atlasLayers: AtlasLayers = AtlasLayers.EMPTY,
    /** Optional avatar-icon resolver. When provided, each node tries to render its avatar inside its circle. Ignored for nodes that return null. */
    getIconKey: ((Id, Data) -> String?)? = { _, _ -> null },

    // ── Convex-hull group overlay ──
    groupModel: GroupModel<Id> = GroupModel.empty(),

    isImmediateReheatOnUpdate: Boolean = false,

    stateNodes: List<GraphNode<Id, Data>>,
    coordinates: Map<Id, Offset>,
    velocities: Map<Id, Offset>,
    connections: Map<Id, List<Connection<Id>>>,
    onPanDelta: (Offset) -> Unit,
    onWatchPosition: (Offset) -> Unit,
    onZoomChange: (Boolean, Float) -> Unit,
    watchNodeId: Id? = null,
    io: CoroutineContext,
    onNodeClick: (GraphNode<Id, Data>) -> Unit,
    onCoordinatesUpdate: ((Map<Id, Offset>) -> Unit)? = { },
    customPopup: (@Composable (GraphNode<Id, Data>) -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    val centerSizeState = remember { mutableStateOf(Offset.Zero) }
    var centerSize by centerSizeState
    val draggedNodeState = remember { mutableStateOf<DragNodeData<Id>?>(null) }
    var draggedNode by draggedNodeState
    val cursorNodeState = remember { mutableStateOf<GraphNode<Id, Data>?>(null) }
    val cursorNode: GraphNode<Id, Data>? by cursorNodeState

    // Mutated in place and shared with the io loops, tap handlers and renderer; the writes in this
    // function take stateMutex first.
    val engineCoords = remember { HashMap<Id, Offset>() }
    val engineVels = remember { HashMap<Id, Offset>() }
    // The exact Map we handed to onCoordinatesUpdate on the previous tick.
    // If the parent echoes that SAME instance back into the coordinates param,
    // we can skip the heavy diff loop below.
    val lastEmittedCoords = remember { AtomicReference<Map<Id, Offset>?>(null) }

    // Guards the first LaunchedEffect(stateNodes) run per mount: seeding
    // engineCoords from `coordinates` on mount does not nudge the engine.
    var hasSeededThisMount by remember { mutableStateOf(false) }

    // Incremented after each change to engineCoords, since mutating the HashMap alone does not
    // trigger recomposition.
    val mapVersionState = remember { mutableIntStateOf(0) }
    var mapVersion by mapVersionState

    val stateMutex = remember { Mutex() }

    // Latest props, read at invocation time by long-lived effects and
    // gesture callbacks without re-keying them.
    val latestUserPositionState = rememberUpdatedState(userPosition)
    val latestUserPosition by latestUserPositionState
    val latestZoomState = rememberUpdatedState(zoom)
    val latestZoom by latestZoomState
    val latestSettingsState = rememberUpdatedState(settings)
    val latestSettings by latestSettingsState
    val latestNodesState = rememberUpdatedState(stateNodes)
    val latestNodes by latestNodesState
    val latestConnectionsState = rememberUpdatedState(connections)
    val latestConnections by latestConnectionsState
    val latestDraggedState = rememberUpdatedState(draggedNode)

    // ── Hull subsystem: start the worker for the lifetime of the controller
    // and collect its hulls.
    val hullController = remember { GroupHullController(io) }
    DisposableEffect(hullController) {
        // A SupervisorJob keeps one failing child from cancelling the others; this scope is
        // separate from the composition's and goes to HullControllerDisposer with the controller.
        val controllerScope = CoroutineScope(SupervisorJob() + io)
        hullController.start(controllerScope)
        HullControllerDisposer(hullController, controllerScope)
    }
    val hulls by hullController.hulls.collectAsState()

    // The group index and its identity are rebuilt whenever the parent
    // hands us a new GroupModel.
    val groupIndex = remember(groupModel) { GroupIndex.build(groupModel) }
    // The version is the model's hashCode, so two models with equal hashes share one version for
    // hasSyncedGroupIndex.
    val groupIndexIdentity = remember(groupModel) { groupModel.hashCode() }
    val groupSettings = settings.groupSettings
    var hasSyncedGroupsThisMount by remember { mutableStateOf(false) }

    LaunchedEffect(engine, groupSettings, groupIndex, groupIndexIdentity) {
        // Publish the group index to the engine; when groups are disabled,
        // the engine gets no index.
        engine.setGroupData(
            index = if (groupSettings.enabled) groupIndex else null,
            settings = groupSettings,
            version = groupIndexIdentity,
        )
        hasSyncedGroupsThisMount = true
    }
    LaunchedEffect(groupModel, groupSettings, groupIndexIdentity) {
        // Groups disabled: submit right away without waiting on group sync.
        if (!groupSettings.enabled) {
            // The hull controller still receives the index, even though the engine was given none.
            hullController.submit(
                engine = engine,
                groupIndex = groupIndex,
                settings = groupSettings,
            )
            return@LaunchedEffect
        }

        // Only publish once the engine has confirmed this exact group-index
        // version is attached. Bounded so a wedged engine still eventually
        // publishes.
        var waitedMs = 0
        val maxWaitMs = 1_000
        // Polls every 16 ms until waitedMs reaches 1000: at most 63 waits, about 1008 ms, then
        // submits regardless.
        while (
            isActive &&
            waitedMs < maxWaitMs &&
            !engine.hasSyncedGroupIndex(groupIndexIdentity)
        ) {
            delay(16)
            waitedMs += 16
        }
        hullController.submit(
            engine = engine,
            groupIndex = groupIndex,
            settings = groupSettings,
        )
    }
    LaunchedEffect(hullController, engine, groupSettings, groupIndex) {
        if (!groupSettings.enabled) return@LaunchedEffect
        while (isActive) {
            // A sleeping engine is recomputed on the settled interval, a running one on the
            // recompute interval.
            val delayMs = if (engine.isAsleep) {
                groupSettings.hullSettledIntervalMs
            } else {
                groupSettings.hullRecomputeIntervalMs
            }
            hullController.submit(
                engine = engine,
                groupIndex = groupIndex,
                settings = groupSettings,
            )
            delay(delayMs)
        }
    }

    // ── Incremental state sync ─────────────────────────────────────────────
    // Existing positions are kept; only coords for nodes that vanished are
    // dropped, the rest are added or refreshed.
    LaunchedEffect(stateNodes, coordinates, velocities) {
        // An empty list wipes both maps and still counts as the seed, so nodes arriving afterwards
        // nudge the engine.
        if (stateNodes.isEmpty()) {
            // Full wipe only when the whole node list empties.
            stateMutex.withLock {
                engineCoords.clear()
                engineVels.clear()
                mapVersion++
            }
            hasSeededThisMount = true
            return@LaunchedEffect
        }

        // Echo suppression: if `coordinates` is (within tolerance) the Map we
        // just emitted to the parent, we already have these positions, skip
        // the whole loop.
        val emitted = lastEmittedCoords.get()
        if (isCoordinatesEcho(coordinates, emitted)) {
            // An echo still counts as seeding this mount.
            hasSeededThisMount = true
            return@LaunchedEffect
        }

        var hasMovedSignificantly = false

        stateMutex.withLock {
            val activeIds = HashSet<Id>(stateNodes.size).apply {
                for (n in stateNodes) add(n.id)
            }

            // 1. Remove coords for nodes that are actually gone.
            engineCoords.keys.retainAll(activeIds)
            engineVels.keys.retainAll(activeIds)

            // 2. Add/update the rest. New nodes and genuine external moves
            //    mark the state as changed.
            for (node in stateNodes) {
                // A node with no incoming coordinate is placed at the origin rather than skipped.
                val incomingPos = coordinates[node.id] ?: Offset.Zero
                val currentPos = engineCoords[node.id]

                if (currentPos == null) {
                    hasMovedSignificantly = true // new node found
                } else {

                    // The threshold here is 0.05 per axis, much tighter than the 0.5 echo
                    // tolerance, so a drift of 0.1 that passed as non-echo still nudges the
                    // engine.
                    if (abs(currentPos.x - incomingPos.x) > 0.05f || abs(currentPos.y - incomingPos.y) > 0.05f) {
                        hasMovedSignificantly = true
                    }
                }

                // The incoming position overwrites the engine's even when within tolerance, so
                // small external corrections are still applied.
                engineCoords[node.id] = incomingPos
                engineVels[node.id] = velocities[node.id] ?: Offset.Zero
            }

            // Bumped on every sync, even with no movement, so readers of the mutated-in-place
            // engineCoords see a new version.
            mapVersion++
        }

        // Only nudge the engine if something actually changed after the first seed
        if (hasMovedSignificantly && hasSeededThisMount) {
            // The first run after mount is the seed, so a freshly mounted graph never nudges just
            // from loading its positions.
            engine.nudge()
        }
        hasSeededThisMount = true
    }

    // Recentre camera on the watched node.
    LaunchedEffect(watchNodeId) {
        if (watchNodeId == null) return@LaunchedEffect

        // Launched as a child of the effect, so changing watchNodeId cancels the previous loop
        // before starting one for the new id.
        launch(io, block = WatchNodeLoop(engineCoords, watchNodeId, onWatchPosition))
    }

    if (isImmediateReheatOnUpdate) {
        // Reheat whenever nodes, connections or view settings change; effect
        // keys compare by value, so a fresh but equal Map does not re-fire.
        LaunchedEffect(
            stateNodes,
            connections,
            settings.view,
        ) {
            engine.reheat()
        }
    }

    // Not remembered: each recomposition creates a new reference, and the running SimulationLoop
    // keeps the one from when its effect last started.
    val engineConnections = AtomicReference<Map<Id, List<Id>>?>(emptyMap())

    val lastConnectionsRef = AtomicReference<Map<Id, List<Connection<Id>>>?>(null)

    // ── Connections sync ───────────────────────────────────────────────────
    // Runs on io for the lifetime of the engine and reads the latest nodes,
    // connections and drag state itself.
    LaunchedEffect(engine, latestSettings.view.targetFrameMs) {
        // Launched as a child of the effect, so it is cancelled and restarted when the engine or
        // targetFrameMs changes.
        launch(
            io,
            block = SimulationLoop(
                engine,
                stateMutex,
                lastConnectionsRef,
                engineConnections,
                latestNodesState,
                latestSettingsState,
                latestDraggedState,
                latestConnectionsState,
                engineCoords,
                engineVels,
                mapVersionState
            )
        )
    }

    // Keyed on Unit: started once per mount with the engine and callback of that first
    // composition.
    LaunchedEffect(Unit) {
        launch(
            io,
            block = CoordinatesEmitLoop(
                engine,
                stateMutex,
                latestSettingsState,
                latestDraggedState,
                engineCoords,
                lastEmittedCoords,
                onCoordinatesUpdate
            )
        )
    }

    // Runs whenever draggedNode changes; once no node is dragged, emit a
    // final coordinates snapshot.
    LaunchedEffect(draggedNode) {
        if (draggedNode == null) {
            stateMutex.withLock {
                if (engineCoords.isNotEmpty()) {
                    // Copied under the lock so the parent gets a map that later engine writes do
                    // not change.
                    val snapshot = HashMap(engineCoords)
                    // Recorded before the callback so that, if the parent passes this snapshot
                    // back, the echo check recognises it.
                    lastEmittedCoords.set(snapshot)
                    onCoordinatesUpdate?.invoke(snapshot)
                }
            }
        }
    }

    LaunchedEffect(draggedNode) {
        if (draggedNode == null) {
            stateMutex.withLock {
                if (engineCoords.isNotEmpty()) {
                    val snapshot = HashMap(engineCoords)
                    lastEmittedCoords.set(snapshot)
                    onCoordinatesUpdate?.invoke(snapshot)
                }
            }
        }
    }

    // render state nodes
    GraphInternal<Id, Data>(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { coords ->
                centerSize = Offset(coords.size.width.toFloat(), coords.size.height.toFloat()) / 2f
            }
            .pointerInput(watchNodeId) {
                // Keyed on watchNodeId so the detector restarts and the pan check below reads the
                // current value.
                detectPointerTransformGestures(
                    numberOfPointers = 0,
                    requisite = PointerRequisite.GreaterThan,
                    consume = consume,
                    onTap = { tap ->
                        scope.launch(
                            io,
                            block = NodeTapHandler(
                                tap,
                                onNodeClick,
                                centerSizeState,
                                latestZoomState,
                                latestUserPositionState,
                                latestSettingsState,
                                latestNodesState,
                                engineCoords,
                                latestConnectionsState
                            )
                        )
                    },
                    onHover = { localOffset ->
                        scope.launch(
                            io,
                            block = NodeHoverHandler(
                                localOffset,
                                centerSizeState,
                                latestZoomState,
                                draggedNodeState,
                                latestUserPositionState,
                                latestSettingsState,
                                latestNodesState,
                                engineCoords,
                                latestConnectionsState,
                                cursorNodeState
                            )
                        )
                    },
                    onMouseScroll = { scrollAmount ->
                        if(scrollAmount.y != 0f) {
                            // The first argument is false for mouse scroll and true for pinch.
                            onZoomChange(false, scrollAmount.y)
                        }
                    },
                    onPointerPress = { event: PointerInputChange ->
                        val worldOffset: Offset =
                            (event.position - centerSize) / latestZoom
                        val clickedNode =
                            hitTest(
                                cameraOffset = latestUserPosition,
                                settings = latestSettings,
                                nodes = latestNodes,
                                engineCoords = engineCoords,
                                connections = latestConnections,
                                tapOffset = worldOffset
                            )

                        if (clickedNode != null) {
                            // A drag starts only when the press lands on a node; otherwise the
                            // gesture pans or zooms.
                            draggedNode = DragNodeData(
                                clickedNode.id,
                                clickOffset = worldOffset - latestUserPosition
                            )
                        }
                    },
                    onGesture = { centroid, pan, zoom, rotation, _, pointers ->
                        if (draggedNode != null && pointers.size == 1) {
                            // a node is being dragged: no pan or zoom
                        } else {

                            // While a node is watched, the watch loop moves the camera, so
                            // one-finger pan is ignored.
                            if (watchNodeId == null) {
                                if (pointers.size == 1) {
                                    onPanDelta(pan)
                                }
                            }

                            // A zoom of exactly 1 is no scale change and is not reported.
                            if (pointers.size == 2 && (zoom != 1.0f)) {
                                onZoomChange(true, zoom)
                            }
                        }
                    },
                    onPointerRelease = { _ ->
                        draggedNode = null
                    },
                    onGestureCancelled = {
                        draggedNode = null
                    },
                )
            }
            .clip(RoundedCornerShape(0.dp))
        ,
        textStyle = textStyle,
        settings = settings,
        atlasLayers = atlasLayers,
        getIconKey = getIconKey,
        customPopup = customPopup,
        nodes = latestNodes,
        connections = latestConnections,
        engineCoords = engineCoords,
        mapVersion = mapVersion,
        draggedNodeId = draggedNode?.id,
        hoveredNodeId = cursorNode?.id,
        watchNodeId = watchNodeId,
        hulls = hulls,
        groupSettings = groupSettings,
        userPosition = userPosition,
        zoom = zoom,
    )
}

internal fun <Id, Data> hitTest(
    cameraOffset: Offset,
    settings: GraphSettings,
    nodes: List<GraphNode<Id, Data>>,
    engineCoords: Map<Id, Offset>,
    connections: Map<Id, List<Connection<Id>>>,
    tapOffset: Offset
): GraphNode<Id, Data>? {
    val circleSize = settings.view.circleSize
    val sizeMultiplier = settings.view.circleSizeMultiplier
    // Iterate backwards so that nodes rendered closer to the top are grabbed first
    for (node in nodes.asReversed()) {
        // Nodes without an engine position cannot be hit.
        val pos = engineCoords[node.id] ?: continue
        // A node with no connections entry is sized as if it had one link; an empty list gives
        // zero.
        val linkCount = connections[node.id]?.size ?: 1
        val radius = GraphNode.getCircleSize(circleSize, linkCount, sizeMultiplier)
        val nodeWorldPos = pos + cameraOffset

        // Cheap bounding-box rejection before the circle test
        if (abs(tapOffset.x - nodeWorldPos.x) > radius || abs(tapOffset.y - nodeWorldPos.y) > radius) {
            continue
        }
        val dx = tapOffset.x - nodeWorldPos.x
        val dy = tapOffset.y - nodeWorldPos.y
        // Comparing squared distances avoids a square root; a tap exactly on the rim counts as a
        // hit.
        if (dx * dx + dy * dy <= radius * radius) {
            return node
        }
    }
    return null
}

/**
 * Decides whether an incoming [incoming] coordinates Map is structurally
 * identical to the one we last emitted via onCoordinatesUpdate.
 *
 * - Same instance  → definite echo.
 * - Same size + every id present with an offset within 0.5 → echo (common
 *   when the parent round-trips with a fresh HashMap that copied our
 *   keys/values).
 * - Anything else → treat as external move.
 */
private fun <Id> isCoordinatesEcho(
    incoming: Map<Id, Offset>,
    emitted: Map<Id, Offset>?,
): Boolean {
    // With nothing emitted yet, every incoming map is treated as external.
    emitted ?: return false
    if (incoming === emitted) return true
    if (incoming.size != emitted.size) return false
    for ((id, pos) in incoming) {
        // An id we never emitted means the parent introduced a node, so it is not an echo.
        val other = emitted[id] ?: return false
        // Positions within half a unit on each axis count as equal.
        if (abs(pos.x - other.x) > 0.5f || abs(pos.y - other.y) > 0.5f) return false
    }
    return true
}
