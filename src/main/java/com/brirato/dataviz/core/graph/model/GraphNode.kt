package com.brirato.dataviz.core.graph.model

import kotlin.math.sqrt

/** A node of the graph, drawn as a circle with [label] under it. */
data class GraphNode<Id, Data>(val id: Id, val label: String, val data: Data) {
    companion object {
        /** The radius of a node with [linkCount] connections: [circleSize], growing with the root of the count. */
        fun getCircleSize(circleSize: Float, linkCount: Int, multiplier: Float): Float =
            circleSize + multiplier * sqrt(linkCount.toFloat())
    }
}

/** An edge from the node it is listed under to [target]. */
data class Connection<Id>(val target: Id)
