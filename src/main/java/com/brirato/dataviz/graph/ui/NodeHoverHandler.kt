/*
 * Handles a pointer position over the graph by converting it to world space, then either moving
 * the dragged node or updating the node under the cursor. Screen to world means subtracting the
 * canvas center and dividing by zoom, and every input is read from Compose state at call time.
 */
package com.brirato.dataviz.graph.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.engine.DragNodeData
import com.brirato.dataviz.core.graph.model.Connection
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphSettings
import kotlinx.coroutines.CoroutineScope

internal class NodeHoverHandler<Id, Data>(
	private val position: Offset,
	private val centerSizeState: MutableState<Offset>,
	private val latestZoom: State<Float>,
	private val draggedNodeState: MutableState<DragNodeData<Id>?>,
	private val latestUserPosition: State<Offset>,
	private val latestSettings: State<GraphSettings>,
	private val latestNodes: State<List<GraphNode<Id, Data>>>,
	private val engineCoords: HashMap<Id, Offset>,
	private val latestConnections: State<Map<Id, List<Connection<Id>>>>,
	private val cursorNodeState: MutableState<GraphNode<Id, Data>?>
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		val z = latestZoom.value
		val center = centerSizeState.value
		val worldTap = (position - center) / z
		// While a drag is active, the new position is stored relative to the user pan offset and
		// no hit test runs, so the cursor node keeps its last value.
		if (draggedNodeState.value != null) {
			draggedNodeState.value = draggedNodeState.value?.copy(position = worldTap - latestUserPosition.value)
		} else {
			val hit = hitTest(
				latestUserPosition.value, latestSettings.value, latestNodes.value, engineCoords, latestConnections.value, worldTap
			)
			cursorNodeState.value = hit
		}
	}
}
