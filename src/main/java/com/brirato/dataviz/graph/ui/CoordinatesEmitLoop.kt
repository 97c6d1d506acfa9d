/*
 * Polls the shared engine coordinates once per second and publishes a copy to the optional update
 * callback, also recording it as the last emitted snapshot. It runs as a suspend function of a
 * coroutine scope until that scope stops being active. It skips a tick unless the layout is moving
 * or a node is dragged, and also while the engine sleeps with no drag.
 */
package com.brirato.dataviz.graph.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.graph.engine.DragNodeData
import com.brirato.dataviz.core.graph.engine.IGraphEngine
import com.brirato.dataviz.core.graph.model.GraphSettings
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CoordinatesEmitLoop<Id>(
	private val engine: IGraphEngine<Id, *>,
	private val stateMutex: Mutex,
	private val latestSettings: State<GraphSettings>,
	private val latestDragged: State<DragNodeData<Id>?>,
	private val engineCoords: HashMap<Id, Offset>,
	private val lastEmittedCoords: AtomicReference<Map<Id, Offset>?>,
	private val onCoordinatesUpdate: ((Map<Id, Offset>) -> Unit)?
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		while (scope.isActive) {
			delay(1_000)
			val settingsSnapshot = latestSettings.value
			val isEngineRunning = settingsSnapshot.isMoving || latestDragged.value != null
			// Nothing to emit while the layout is idle and no node is being dragged
			if (!isEngineRunning || (engine.isAsleep && latestDragged.value == null)) continue

			// Copying under the mutex keeps later engine writes out of the published map; an empty
			// map yields null, so nothing is emitted.
			val coords: HashMap<Id, Offset>? = stateMutex.withLock {
				if (engineCoords.isNotEmpty()) HashMap(engineCoords) else null
			}
			if (coords != null) {
				lastEmittedCoords.set(coords)
				onCoordinatesUpdate?.invoke(coords)
			}
		}
	}
}
