package com.brirato.dataviz.core.graph.engine

import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GroupIndex
import com.brirato.dataviz.core.graph.model.GroupSettings
import com.brirato.dataviz.core.graph.model.ViewSettings

/** A node held by the pointer: pressed at [clickOffset], now at [position] (graph coordinates). */
data class DragNodeData<Id>(val id: Id, val clickOffset: Offset = Offset.Zero, val position: Offset? = null)

/** A layout that moves nodes a step at a time. */
interface IGraphEngine<Id, Data> {
    /** Settled: stepping would move nothing until [nudge] or [reheat]. */
    val isAsleep: Boolean

    /** The positions after the last step. */
    val positions: Map<Id, Offset>

    /** Moves [coords] and [vels] one step; [connections] lists each node's targets. */
    fun step(
        nodes: List<GraphNode<Id, Data>>,
        connections: Map<Id, List<Id>>?,
        view: ViewSettings,
        coords: MutableMap<Id, Offset>,
        vels: MutableMap<Id, Offset>,
        dragged: DragNodeData<Id>?,
    )

    /** Wakes the layout a little, for a small change. */
    fun nudge()

    /** Wakes the layout fully. */
    fun reheat()

    fun setGroupData(index: GroupIndex<Id>?, settings: GroupSettings, version: Int)

    /** Whether the group data of [version] is the one attached. */
    fun hasSyncedGroupIndex(version: Int): Boolean
}
