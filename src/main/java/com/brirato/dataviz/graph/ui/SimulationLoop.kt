package com.brirato.dataviz.graph.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.engine.DragNodeData
import com.brirato.dataviz.core.graph.engine.IGraphEngine
import com.brirato.dataviz.core.graph.model.Connection
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphSettings
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The graph simulation loop, stepping the engine once per display frame via [withFrameNanos].
 *
 *  - while there are no nodes, or the view isn't moving and nothing is dragged, the loop only polls
 *    on a delay;
 *  - when the graph structure is unchanged, the engine is asleep and nothing is dragged, it polls on
 *    a longer delay;
 *  - the scratch maps for positions and velocities are cleared and reused each frame;
 *  - a node that moved by at most 0.05 on both axes is not written back, and [mapVersion] is only
 *    bumped when some position was written.
 *
 * [engineConnections] caches the target-only connection model, rebuilt only when the connections map
 * differs from the one held in [lastConnectionsRef].
 */
@Suppress("LongParameterList")
internal class SimulationLoop<Id, Data>(
    private val engine: IGraphEngine<Id, Data>,
    private val stateMutex: Mutex,
    private val lastConnectionsRef: AtomicReference<Map<Id, List<Connection<Id>>>?>,
    private val engineConnections: AtomicReference<Map<Id, List<Id>>?>,
    private val latestNodes: State<List<GraphNode<Id, Data>>>,
    private val latestSettings: State<GraphSettings>,
    private val latestDragged: State<DragNodeData<Id>?>,
    private val latestConnections: State<Map<Id, List<Connection<Id>>>>,
    private val engineCoords: HashMap<Id, Offset>,
    private val engineVels: HashMap<Id, Offset>,
    private val mapVersion: MutableIntState,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Allocated once per run and cleared each frame, so stepping never builds new maps.
        val coordsScratch = HashMap<Id, Offset>()
        val velsScratch = HashMap<Id, Offset>()
        // Cheap signature of the graph structure: node count and total connection count.
        var lastStructureSig = -1

        while (scope.isActive) {
            val nodes = latestNodes.value
            if (nodes.isEmpty()) {
                delay(100)
                continue
            }
            // Idle: the view isn't moving and nothing is being dragged.
            if (!latestSettings.value.isMoving && latestDragged.value == null) {
                delay(100)
                continue
            }
            val totalConnections = latestConnections.value.values.sumOf { it.size }
            // For example, 10 nodes and 12 connections give 10 * 31 + 12 = 322.
            val structureSig = nodes.size * 31 + totalConnections
            val structureChanged = structureSig != lastStructureSig
            // Cannot be steady on the first pass, because lastStructureSig starts at -1 and is
            // only recorded once a frame will run.
            val steady = !structureChanged && engine.isAsleep && latestDragged.value == null
            if (steady) {
                delay(200)
                continue
            }
            lastStructureSig = structureSig
            // Wait for the next display frame.
            withFrameNanos { }

            coordsScratch.clear()
            velsScratch.clear()
            // Snapshot taken under the lock. A node with no engine entry starts at the origin with
            // zero velocity.
            stateMutex.withLock {
                nodes.forEach { node ->
                    coordsScratch[node.id] = engineCoords[node.id] ?: Offset.Zero
                    velsScratch[node.id] = engineVels[node.id] ?: Offset.Zero
                }
            }

            // The engine only reads target nodes; rebuild the model only when connections actually change.
            if (latestConnections.value !== lastConnectionsRef.get()) {
                engineConnections.set(
                    latestConnections.value.mapValues { (_, conns) ->
                        conns.map { it.target }
                    }
                )
                lastConnectionsRef.set(latestConnections.value)
            }

            // The engine updates the scratch maps. The shared maps are only written back
            // afterwards, under the lock.
            engine.step(
                nodes,
                engineConnections.get(),
                latestSettings.value.view,
                coordsScratch,
                velsScratch,
                latestDragged.value,
            )

            stateMutex.withLock {
                var posChanged = false
                coordsScratch.forEach { (id, off) ->
                    val prev = engineCoords[id]
                    // Moves within 0.05 on both axes are dropped, so tiny movements don't bump
                    // [mapVersion]. A node seen for the first time is always written.
                    if (prev == null || abs(prev.x - off.x) > 0.05f || abs(prev.y - off.y) > 0.05f) {
                        engineCoords[id] = off; posChanged = true
                    }
                }
                // Velocities are always written back, even when no position changed.
                velsScratch.forEach { (id, vel) -> engineVels[id] = vel }
                if (posChanged) mapVersion.intValue++
            }
        }
    }
}
