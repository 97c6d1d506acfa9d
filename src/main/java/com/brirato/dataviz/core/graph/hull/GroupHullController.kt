package com.brirato.dataviz.core.graph.hull

import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.engine.IGraphEngine
import com.brirato.dataviz.core.graph.model.GroupIndex
import com.brirato.dataviz.core.graph.model.GroupSettings
import kotlin.coroutines.CoroutineContext
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** How far a hull reaches past the centres of its nodes, in graph units. */
private const val HULL_PADDING = 30f
private const val PADDING_POINTS = 12

/**
 * Computes a convex hull around each group's nodes, on [io], from the engine's positions at the time of
 * [submit], and publishes them on [hulls] (graph coordinates, by group name). Only the latest request is kept.
 */
class GroupHullController(private val io: CoroutineContext) {
    private val requests = Channel<() -> Map<String, List<Offset>>>(Channel.CONFLATED)
    private val published = MutableStateFlow<Map<String, List<Offset>>>(emptyMap())
    val hulls: StateFlow<Map<String, List<Offset>>> = published
    private var worker: Job? = null

    fun start(scope: CoroutineScope) {
        worker = scope.launch(io) {
            for (request in requests) published.value = request()
        }
    }

    fun stop() {
        worker?.cancel()
        worker = null
    }

    fun <Id> submit(engine: IGraphEngine<Id, *>, groupIndex: GroupIndex<Id>, settings: GroupSettings) {
        requests.trySend {
            if (!settings.enabled) return@trySend emptyMap()
            val positions = engine.positions
            groupIndex.members.mapValues { (_, ids) ->
                convexHull(ids.mapNotNull { positions[it] }.flatMap { centre ->
                    (0 until PADDING_POINTS).map { k ->
                        val angle = 2 * PI * k / PADDING_POINTS
                        centre + Offset(cos(angle).toFloat(), sin(angle).toFloat()) * HULL_PADDING
                    }
                })
            }.filterValues { it.isNotEmpty() }
        }
    }
}

/** The convex hull of [points], counter-clockwise (Andrew's monotone chain). */
internal fun convexHull(points: List<Offset>): List<Offset> {
    val sorted = points.sortedWith(compareBy({ it.x }, { it.y }))
    if (sorted.size < 3) return sorted
    fun cross(o: Offset, a: Offset, b: Offset) = (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)
    val hull = ArrayList<Offset>()
    for (pass in 0..1) {
        val start = hull.size
        for (p in if (pass == 0) sorted else sorted.asReversed()) {
            while (hull.size >= start + 2 && cross(hull[hull.size - 2], hull[hull.size - 1], p) <= 0) hull.removeAt(hull.size - 1)
            hull.add(p)
        }
        hull.removeAt(hull.size - 1)
    }
    return hull
}
