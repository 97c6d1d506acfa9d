/*
 * About every 16 ms, reports the negated engine coordinate of the watched node to onWatchPosition
 * until the scope stops being active; a node missing from the map is skipped for that tick.
 */
package com.brirato.dataviz.graph.ui

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class WatchNodeLoop<Id>(
	private val engineCoords: HashMap<Id, Offset>,
	private val watchNodeId: Id,
	private val onWatchPosition: (Offset) -> Unit
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		while (scope.isActive) {
			engineCoords[watchNodeId]?.let { onWatchPosition(-it) }
			delay(16L)
		}
	}
}
