/*
 * Draws the graph on one Canvas and lays a popup for the hovered node on top. Each pass snapshots
 * the coordinates of the current nodes, chooses which labels to show, then paints hulls, edges,
 * nodes with badges and highlight rings, and labels. The viewport size comes from onSizeChanged
 * and sets the centre that every graph point is mapped around. Until the first size is reported
 * the viewport is zero, so the centre is (0, 0).
 */
package com.brirato.dataviz.graph.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.brirato.dataviz.core.graph.model.Connection
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphSettings
import com.brirato.dataviz.core.graph.model.GroupSettings
import com.brirato.dataviz.graph.features.atlas.AtlasLayers
import kotlin.math.roundToInt

/** Labels drawn besides the forced ones (dragged, hovered, watched), nearest the centre first. */
private const val MAX_LABELS = 24
private val NodeColor = Color(0xFF4C6EF5)
private val HighlightColor = Color(0xFFFF922B)
private val EdgeColor = Color(0xFF868E96)

/**
 * Draws the graph: a node at graph position `p` is shown at `(p + userPosition) * zoom` from the centre of
 * the view. Hulls under connections under nodes under labels; [customPopup] by the hovered node.
 */
@Composable
internal fun <Id, Data> GraphInternal(
    modifier: Modifier,
    textStyle: TextStyle,
    settings: GraphSettings,
    atlasLayers: AtlasLayers,
    getIconKey: ((Id, Data) -> String?)?,
    customPopup: (@Composable (GraphNode<Id, Data>) -> Unit)?,
    nodes: List<GraphNode<Id, Data>>,
    connections: Map<Id, List<Connection<Id>>>,
    engineCoords: Map<Id, Offset>,
    mapVersion: Int,
    draggedNodeId: Id?,
    hoveredNodeId: Id?,
    watchNodeId: Id?,
    hulls: Map<String, List<Offset>>,
    groupSettings: GroupSettings,
    userPosition: Offset,
    zoom: Float,
) {
    // Reused on every draw to lay out label text.
    val textMeasurer = rememberTextMeasurer()
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    val center = Offset(viewport.width / 2f, viewport.height / 2f)
    // With p (10, 0), userPosition (−10, 5), zoom 2 and centre (400, 300), the point lands at
    // (400, 310).
    fun toScreen(p: Offset) = (p + userPosition) * zoom + center
    // Counts the node's outgoing connections, or 1 when it has none: with the defaults that gives
    // 10 + 3 × √1 = 13, and 4 links give 16, times zoom.
    fun radius(node: GraphNode<Id, Data>) = GraphNode.getCircleSize(
        settings.view.circleSize, connections[node.id]?.size ?: 1, settings.view.circleSizeMultiplier
    ) * zoom

    // Nodes are read one by one: the layout writes engineCoords from another thread.
    val coordinates = remember(nodes, engineCoords, mapVersion) {
        // A node without engine coordinates is left out here and so is not drawn or labelled.
        nodes.mapNotNull { node -> engineCoords[node.id]?.let { node.id to it } }.toMap()
    }
    // Labels are recomputed only when these inputs or one of the three highlighted ids compare
    // unequal to their previous values.
    val inputs = VisibilityInputs(userPosition, zoom, viewport, coordinates, nodes.size, settings.isMoving)
    // Forced labels are kept even off screen, and others only inside the viewport. After sorting
    // with forced first and then nearest to the centre, only positions below 24 or forced ones
    // survive. With 2 forced and 30 visible, 22 unforced labels remain.
    val labels = remember(inputs, draggedNodeId, hoveredNodeId, watchNodeId) {
        nodes.mapIndexedNotNull { index, node ->
            val screen = toScreen(coordinates[node.id] ?: return@mapIndexedNotNull null)
            VisibleTextData().apply {
                nodeIndex = index
                screenX = screen.x
                screenY = screen.y
                distSq = (screen - center).getDistanceSquared()
                forced = node.id == draggedNodeId || node.id == hoveredNodeId || node.id == watchNodeId
            }
        }.filter { it.forced || (it.screenX in 0f..viewport.width.toFloat() && it.screenY in 0f..viewport.height.toFloat()) }
            .sortedWith(compareBy({ !it.forced }, { it.distSq }))
            .let { sorted -> sorted.filterIndexed { i, label -> label.forced || i < MAX_LABELS } }
    }

    // Writing viewport here triggers recomposition with the new centre.
    Box(modifier.onSizeChanged { viewport = it }) {
        Canvas(Modifier.fillMaxSize()) {
            // The hue is the low 16 bits of the name's hash, mod 360, so a group keeps one colour
            // across frames. The hull gets a 20% alpha fill and a darker 2 px outline.
            if (groupSettings.enabled) hulls.forEach { (group, points) ->
                val hue = (group.hashCode() and 0xFFFF) % 360
                val path = Path().apply {
                    // Hull points are in graph coordinates and are mapped like nodes; close joins
                    // the last point to the first.
                    points.forEachIndexed { i, p -> toScreen(p).let { if (i == 0) moveTo(it.x, it.y) else lineTo(it.x, it.y) } }
                    close()
                }
                drawPath(path, Color.hsl(hue.toFloat(), 0.6f, 0.6f, alpha = 0.2f))
                drawPath(path, Color.hsl(hue.toFloat(), 0.6f, 0.45f), style = Stroke(2f))
            }
            // An edge is drawn only when both of its ends have coordinates.
            connections.forEach { (from, targets) ->
                val start = coordinates[from] ?: return@forEach
                targets.forEach { connection ->
                    coordinates[connection.target]?.let { drawLine(EdgeColor, toScreen(start), toScreen(it), 1.5f) }
                }
            }
            nodes.forEach { node ->
                val screen = toScreen(coordinates[node.id] ?: return@forEach)
                val r = radius(node)
                drawCircle(NodeColor, r, screen)
                // A badge is drawn only when the key is non-null and the atlas has a painter for
                // it. It is clipped to the circle and painted into the circle's bounding square.
                getIconKey?.invoke(node.id, node.data)?.let { atlasLayers.images[it] }?.let { painter ->
                    val clip = Path().apply { addOval(Rect(screen, r)) }
                    clipPath(clip) { translate(screen.x - r, screen.y - r) { with(painter) { draw(Size(2 * r, 2 * r)) } } }
                }
                // The ring sits 2 px outside the circle.
                if (node.id == draggedNodeId || node.id == hoveredNodeId || node.id == watchNodeId) {
                    drawCircle(HighlightColor, r + 2f, screen, style = Stroke(3f))
                }
            }
            // Each label is centred under its node, 2 px below the circle; getOrNull skips an
            // index that nodes no longer has.
            labels.forEach { label ->
                val node = nodes.getOrNull(label.nodeIndex) ?: return@forEach
                val layout = textMeasurer.measure(node.label, textStyle)
                drawText(layout, topLeft = Offset(label.screenX - layout.size.width / 2f, label.screenY + radius(node) + 2f))
            }
        }
        // A popup shows only when customPopup is given and the hovered node has coordinates.
        val hovered = nodes.firstOrNull { it.id == hoveredNodeId }
        val hoveredAt = hovered?.let { coordinates[it.id] }
        if (customPopup != null && hovered != null && hoveredAt != null) {
            // Anchors the popup at the bottom-right corner of the node's bounding square.
            val anchor = toScreen(hoveredAt) + Offset(radius(hovered), radius(hovered))
            Box(Modifier.offset { IntOffset(anchor.x.roundToInt(), anchor.y.roundToInt()) }) { customPopup(hovered) }
        }
    }
}
