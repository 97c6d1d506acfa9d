package com.brirato.dataviz.graph.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.model.GraphConnection
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphSettings
import kotlinx.coroutines.CoroutineScope

internal class GraphGraphGraphModifierClosure2x1x1x1(
	private val position: Offset,
	private val onNodeClick: (GraphNode) -> Unit,
	private val centerSizeState: MutableState<Offset>,
	private val latestZoom: State<Float>,
	private val latestUserPosition: State<Offset>,
	private val latestSettings: State<GraphSettings>,
	private val latestNodes: State<List<GraphNode>>,
	private val engineCoords: HashMap<Any, Offset>,
	private val latestConnections: State<List<GraphConnection>>
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		val z = latestZoom.value
		val center = centerSizeState.value
		val worldTap = (position - center) / z
		hitTest(
			latestUserPosition, latestSettings, latestNodes, engineCoords, latestConnections, worldTap
		)?.let { onNodeClick(it) }
	}
}
