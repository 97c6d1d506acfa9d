package com.brirato.dataviz.graph.ui

import androidx.compose.runtime.DisposableEffectResult
import com.brirato.dataviz.core.graph.hull.GroupHullController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/** [DisposableEffectResult] that stops the hull controller and cancels its scope when disposed. */
class HullControllerDisposer(
	private val hullController: GroupHullController,
	private val hullScope: CoroutineScope
) : DisposableEffectResult {
	override fun dispose() {
		// The controller is stopped before [hullScope] is cancelled, every time this is disposed.
		hullController.stop()
		hullScope.cancel()
	}
}
