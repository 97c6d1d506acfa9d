/*
 * Adds an absolute offset to a modifier, taking the Offset's raw x and y floats directly as dp
 * values.
 */
package com.brirato.dataviz.whiteboard.func

import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.runtime.Stable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

@Stable
internal fun Modifier.absoluteOffset(coords: Offset) = then(
    Modifier.absoluteOffset(coords.x.dp, coords.y.dp)
)
