/*
 * Moves nodes with a damped force simulation, one step per call, and copies each result into
 * positions for other readers. A step reads the caller's coords, sums gravity, pairwise repulsion,
 * link springs and group pull into one force per node, then updates vels and coords in place. All
 * forces are scaled by alpha, the temperature. Alpha shrinks by 2% on each step without a drag, so
 * it falls from 1 to the sleep threshold in about 263 steps and from 0.3 in about 203. Dragging or
 * nudge keeps it at least 0.3, and reheat sets it to 1. setGroupData switches the group pull on
 * and records a version that hasSyncedGroupIndex compares against.
 */
package com.brirato.dataviz.core.graph.engine.impl.ultra

import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.engine.DragNodeData
import com.brirato.dataviz.core.graph.engine.IGraphEngine
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GroupIndex
import com.brirato.dataviz.core.graph.model.GroupSettings
import com.brirato.dataviz.core.graph.model.ViewSettings
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

private const val REPULSION = 200f
/**
 * Caps repulsion for nodes closer than 5 units, so near-overlapping nodes are not thrown apart by
 * a huge force.
 */
private const val MIN_DISTANCE_SQUARED = 25f
private const val LINK_LENGTH = 60f
private const val LINK_STRENGTH = 0.1f
private const val GRAVITY = 0.05f
private const val GROUP_STRENGTH = 0.05f
private const val DAMPING = 0.6f
private const val ALPHA_DECAY = 0.02f
private const val NUDGE_ALPHA = 0.3f
private const val MIN_ALPHA = 0.005f

/**
 * A force-directed layout: nodes repel each other, connected nodes pull towards [LINK_LENGTH] apart,
 * everything is drawn to the origin, and the members of a group to their group's centre. The forces
 * are scaled by a temperature that cools each step; the layout sleeps once it is cold.
 */
class UltraFastEngine<Id, Data> : IGraphEngine<Id, Data> {
    /**
     * Volatile, so a value written on one thread, for example by nudge, is seen by step running on
     * another.
     */
    @Volatile
    private var alpha = 1f

    @Volatile
    private var groupIndex: GroupIndex<Id>? = null

    @Volatile
    private var groupVersion: Int? = null

    // The dragged node and where it was grabbed, relative to its centre.
    private var grab: Pair<Id, Offset>? = null

    @Volatile
    override var positions: Map<Id, Offset> = emptyMap()
        private set

    override val isAsleep: Boolean get() = alpha < MIN_ALPHA

    override fun nudge() {
        alpha = max(alpha, NUDGE_ALPHA)
    }

    override fun reheat() {
        alpha = 1f
    }

    override fun setGroupData(index: GroupIndex<Id>?, settings: GroupSettings, version: Int) {
        groupIndex = index
        groupVersion = version
    }

    /**
     * Before any setGroupData call groupVersion is null, so this returns false for every version.
     */
    override fun hasSyncedGroupIndex(version: Int): Boolean = groupVersion == version

    override fun step(
        nodes: List<GraphNode<Id, Data>>,
        connections: Map<Id, List<Id>>?,
        view: ViewSettings,
        coords: MutableMap<Id, Offset>,
        vels: MutableMap<Id, Offset>,
        dragged: DragNodeData<Id>?,
    ) {
        // Scales one step to the frame time: 16 ms gives dt 1 and 32 ms gives 2, which scales both
        // the force impulse and the move.
        val dt = view.targetFrameMs / 16f
        val ids = nodes.map { it.id }
        // Array slots follow the order of nodes; connections and group members not in this map are
        // skipped.
        val indexOf = HashMap<Id, Int>(ids.size).apply { ids.forEachIndexed { i, id -> put(id, i) } }
        // A node without coords starts at the origin, on top of any other such node, and the
        // overlap split below separates them.
        val pos = Array(ids.size) { coords[ids[it]] ?: Offset.Zero }
        // Gravity pulls towards the origin in proportion to distance: a node at (100, 0) gets (−5,
        // 0).
        val force = Array(ids.size) { -pos[it] * GRAVITY }

        // Visits each pair once and applies equal and opposite forces, so a step costs n² / 2 pair
        // checks.
        for (i in ids.indices) for (j in i + 1 until ids.size) {
            var d = pos[i] - pos[j]
            // Nodes on top of each other are split along a direction of their own.
            if (d.getDistanceSquared() < 0.01f) d = Offset(cos(i * 2.4f + j), sin(i * 2.4f + j))
            // The magnitude is 200 / distance, so 10 at distance 20; within 5 units it becomes 8 ×
            // distance.
            val f = d * (REPULSION / max(d.getDistanceSquared(), MIN_DISTANCE_SQUARED))
            force[i] += f
            force[j] -= f
        }
        connections?.forEach { (from, targets) ->
            val a = indexOf[from] ?: return@forEach
            for (target in targets) {
                val b = indexOf[target] ?: continue
                val d = pos[b] - pos[a]
                val distance = max(d.getDistance(), 0.01f)
                // A spring towards LINK_LENGTH: at distance 80, f = d × 0.025, a pull of 2 on each
                // end; below 60 the sign flips and pushes them apart.
                val f = d * ((distance - LINK_LENGTH) / distance * LINK_STRENGTH)
                force[a] += f
                force[b] -= f
            }
        }
        // A group with fewer than two members present in nodes has no pull.
        groupIndex?.members?.values?.forEach { members ->
            val inGroup = members.mapNotNull { indexOf[it] }
            if (inGroup.size < 2) return@forEach
            val centre = inGroup.fold(Offset.Zero) { sum, i -> sum + pos[i] } / inGroup.size.toFloat()
            inGroup.forEach { force[it] += (centre - pos[it]) * GROUP_STRENGTH }
        }

        // For example, zero old velocity, force (10, 0), alpha 1 and dt 1 give velocity (6, 0),
        // and the node moves 6 units.
        ids.forEachIndexed { i, id ->
            val velocity = ((vels[id] ?: Offset.Zero) + force[i] * (alpha * dt)) * DAMPING
            vels[id] = velocity
            coords[id] = pos[i] + velocity * dt
        }
        // On the first step of a drag, grab stores clickOffset minus the node's position: a node
        // at (10, 10) pressed at (15, 10) gives (5, 0), and a pointer at (40, 20) then places it
        // at (35, 20). A null position leaves it at the press point.
        if (dragged != null && dragged.id in indexOf) {
            val held = grab?.takeIf { it.first == dragged.id }
                ?: (dragged.id to dragged.clickOffset - pos[indexOf.getValue(dragged.id)]).also { grab = it }
            coords[dragged.id] = (dragged.position ?: dragged.clickOffset) - held.second
            vels[dragged.id] = Offset.Zero
            alpha = max(alpha, NUDGE_ALPHA)
        } else {
            grab = null
            // Without a drag the stored grab is cleared, so the next drag measures a fresh offset.
            alpha *= 1f - ALPHA_DECAY
        }
        // Publishes a new HashMap, so later in-place writes to coords do not change what readers
        // of positions already hold.
        positions = HashMap(coords)
    }
}
