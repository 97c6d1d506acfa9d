package com.brirato.dataviz.graph.features.atlas

import androidx.compose.ui.graphics.painter.Painter

/** Images drawn inside node circles, by the key that `getIconKey` gives a node. */
class AtlasLayers(val images: Map<String, Painter>) {
    companion object {
        val EMPTY = AtlasLayers(emptyMap())
    }
}
