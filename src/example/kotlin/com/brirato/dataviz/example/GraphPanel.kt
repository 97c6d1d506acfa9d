/*
 * Builds a fixed graph of twelve people in two teams of six and draws it with Graph. Coordinates,
 * pan, zoom and the watched node are local state that Graph's callbacks update. Coordinates make a
 * round trip: Graph reports them through onCoordinatesUpdate and receives them back as coordinates
 * on the next recomposition. Two circular badges rendered from composables become painters in an
 * atlas keyed by team name, and a node's data string is used both as its icon key and in its
 * popup.
 */
package com.brirato.dataviz.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brirato.dataviz.core.graph.model.Connection
import com.brirato.dataviz.core.graph.model.GraphNode
import com.brirato.dataviz.core.graph.model.GraphSettings
import com.brirato.dataviz.core.graph.model.GroupModel
import com.brirato.dataviz.core.graph.model.GroupSettings
import com.brirato.dataviz.func.rememberPainterFromComposable
import com.brirato.dataviz.graph.features.atlas.AtlasLayers
import com.brirato.dataviz.graph.ui.Graph
import kotlinx.coroutines.Dispatchers

/** A dozen people in two teams; clicking a person watches them (the camera follows), clicking again lets go. */
@Composable
fun GraphPanel() {
    // Ids 1 to 6 carry "red" and ids 7 to 12 carry "green"; these strings must match the atlas
    // keys for badges to appear.
    val nodes = remember { (1..12).map { GraphNode(it, "Person $it", if (it <= 6) "red" else "green") } }
    val connections = remember {
        // Edges are listed under their source id; 3 → 9 is the only edge that joins the two teams.
        mapOf(1 to listOf(2, 3, 4), 4 to listOf(5, 6), 7 to listOf(8, 9, 10), 10 to listOf(11, 12), 3 to listOf(9))
            .mapValues { (_, targets) -> targets.map { Connection(it) } }
    }
    // Group membership repeats the id split of the node data, so each hull surrounds the nodes of
    // one colour.
    val groups = remember { GroupModel(mapOf("Red team" to (1..6).toList(), "Green team" to (7..12).toList())) }
    var coordinates by remember { mutableStateOf(emptyMap<Int, Offset>()) }
    var userPosition by remember { mutableStateOf(Offset.Zero) }
    var zoom by remember { mutableStateOf(1f) }
    var watched by remember { mutableStateOf<Int?>(null) }
    // A painter can be null here; listOfNotNull then leaves its key out of the atlas, and nodes
    // asking for that key get no badge.
    val red = rememberPainterFromComposable(captureKey = "red") { Box(Modifier.size(32.dp).background(Color(0xFFE03131), CircleShape)) }
    val green = rememberPainterFromComposable(captureKey = "green") { Box(Modifier.size(32.dp).background(Color(0xFF2F9E44), CircleShape)) }
    val atlas = AtlasLayers(listOfNotNull(red?.let { "red" to it }, green?.let { "green" to it }).toMap())

    Column {
        // Reads watched, so the caption changes with each click on a node.
        BasicText(watched?.let { "Watching person $it" } ?: "Click a person to watch them", Modifier.padding(8.dp))
        // onPanDelta divides by zoom, so a 100 px drag at zoom 2 shifts userPosition by 50 graph
        // units, matching the (p + userPosition) × zoom mapping. A pinch multiplies zoom by its
        // amount, while a scroll amount of 1 gives zoom × 0.9. getIconKey returns "red" for id 4
        // and null for id 5. Clicking the watched node again clears watched.
        Graph(
            settings = GraphSettings(groupSettings = GroupSettings(enabled = true)),
            consume = true,
            userPosition = userPosition,
            zoom = zoom,
            atlasLayers = atlas,
            // Every other person shows their team's badge.
            getIconKey = { id, team -> team.takeIf { id % 2 == 0 } },
            groupModel = groups,
            isImmediateReheatOnUpdate = true,
            stateNodes = nodes,
            coordinates = coordinates,
            velocities = emptyMap(),
            connections = connections,
            onPanDelta = { userPosition += it / zoom },
            onWatchPosition = { userPosition = it },
            onZoomChange = { pinch, amount -> zoom = (if (pinch) zoom * amount else zoom * (1f - amount * 0.1f)).coerceIn(0.2f, 5f) },
            watchNodeId = watched,
            io = Dispatchers.Default,
            onNodeClick = { node -> watched = if (watched == node.id) null else node.id },
            onCoordinatesUpdate = { coordinates = it },
            customPopup = { node ->
                Box(Modifier.background(Color(0xEE212529)).padding(6.dp), contentAlignment = Alignment.Center) {
                    // For node 3 the popup reads "Person 3, red team".
                    BasicText("${node.label}, ${node.data} team", style = androidx.compose.ui.text.TextStyle(color = Color.White))
                }
            },
        )
    }
}
