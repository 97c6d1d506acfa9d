package com.brirato.dataviz.graph.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.engine.DragNodeData
import com.brirato.dataviz.core.graph.model.GraphConnection
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphSettings
import kotlinx.coroutines.CoroutineScope

internal class GraphGraphGraphModifierClosure2x1x2x1(
	private val position: Offset,
	private val centerSizeState: MutableState<Offset>,
	private val latestZoom: State<Float>,
	private val draggedNodeState: MutableState<DragNodeData?>,
	private val latestUserPosition: State<Offset>,
	private val latestSettings: State<GraphSettings>,
	private val latestNodes: State<List<GraphNode>>,
	private val engineCoords: HashMap<Any, Offset>,
	private val latestConnections: State<List<GraphConnection>>,
	private val cursorNodeState: MutableState<GraphNode?>
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		val z = latestZoom.value
		val center = centerSizeState.value
		val worldTap = (position - center) / z
		if (draggedNodeState.value != null) {
			draggedNodeState.value = draggedNodeState.value?.copy(position = worldTap - latestUserPosition.value)
		} else {
			val hit = hitTest(
				latestUserPosition, latestSettings, latestNodes, engineCoords, latestConnections, worldTap
			)
			cursorNodeState.value = hit
		}
	}
}
