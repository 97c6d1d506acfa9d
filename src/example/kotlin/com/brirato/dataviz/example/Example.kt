/*
 * Runs a desktop window split into two equal panes, a whiteboard of three notes on the left and
 * the team graph on the right. The whiteboard keeps its notes, arrows, selection, pan, zoom, pen
 * mode and current stroke in remembered Compose state. It hands all of it to Dashboard, whose
 * callbacks write the changes back. Edits replace a list element with a changed copy, so the state
 * list registers the change and recomposes. The pen toggle decides whether Dashboard moves shapes
 * or records a stylus stroke.
 */
package com.brirato.dataviz.example

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.brirato.dataviz.core.whiteboard.model.Action
import com.brirato.dataviz.core.whiteboard.model.BoxSide
import com.brirato.dataviz.core.whiteboard.model.Shape
import com.brirato.dataviz.core.whiteboard.model.ShapeConnection
import com.brirato.dataviz.core.whiteboard.model.StylusPoint
import com.brirato.dataviz.whiteboard.ui.Dashboard

/**
 * A whiteboard shape with an Int id whose text is drawn centred in its box; position is the
 * top-left corner and size the width and height.
 */
data class Note(
    override val id: Int,
    override val position: Offset,
    override val size: Offset,
    val text: String,
) : Shape<Int>

fun main() = application {
    /**
     * The window opens at 1200 by 760 dp, so each pane starts about 600 dp wide.
     */
    Window(onCloseRequest = ::exitApplication, title = "dataviz", state = rememberWindowState(width = 1200.dp, height = 760.dp)) {
        Row(Modifier.fillMaxSize()) {
            // Both panes take weight 1f, which splits the row in half, and clipToBounds keeps each
            // pane's drawing inside its own half.
            Box(Modifier.weight(1f).fillMaxHeight().clipToBounds()) { Whiteboard() }
            Box(Modifier.weight(1f).fillMaxHeight().clipToBounds()) { GraphPanel() }
        }
    }
}

@Composable
fun Whiteboard() {
    val notes = remember {
        mutableStateListOf(
            Note(1, Offset(-260f, -120f), Offset(160f, 90f), "Idea"),
            Note(2, Offset(60f, -40f), Offset(160f, 90f), "Plan"),
            Note(3, Offset(-120f, 140f), Offset(160f, 90f), "Ship"),
        )
    }
    // The board starts with one arrow, id 100, from the right side of note 1 to the left side of
    // note 2.
    val connections = remember { mutableStateListOf(ShapeConnection(100, 1, 2, BoxSide.RIGHT, BoxSide.LEFT)) }
    // Null means nothing is selected; Dashboard sets a shape, double-click or connection action
    // through onActionSet.
    val action = remember { mutableStateOf<Action<Note, Int>?>(null) }
    val userCoordinate = remember { mutableStateOf(Offset.Zero) }
    val zoom = remember { mutableStateOf(1f) }
    val drawing = remember { mutableStateOf(false) }
    // Holds only the stroke being drawn, because onDrawStart clears it before adding the first
    // point.
    val stroke = remember { mutableStateListOf<StylusPoint>() }
    Column(Modifier.fillMaxSize()) {
        BasicText(
            if (drawing.value) "Pen: on (click to move shapes)" else "Pen: off (click to draw)",
            Modifier.clickable { drawing.value = !drawing.value }.background(Color.LightGray).padding(8.dp),
        )
        // New arrows take id size + 101, so with the single starting arrow the first added gets
        // 102 and never meets 100. A scroll of y = 1 multiplies zoom by 0.9, and every zoom is
        // clamped to 0.2..5.
        Dashboard(
            shapes = notes,
            connections = connections,
            zoom = zoom.value,
            userCoordinate = userCoordinate.value,
            action = action.value,
            connectionDragBlankId = -1,
            onActionSet = { action.value = it },
            onUserCoordinateChange = { userCoordinate.value = it },
            onZoomChange = { zoom.value = it.coerceIn(0.2f, 5f) },
            onMoveShape = { index, position -> notes[index] = notes[index].copy(position = position) },
            onResizeShape = { index, position, size -> notes[index] = notes[index].copy(position = position, size = size) },
            onAddConnection = { add ->
                connections += ShapeConnection(connections.size + 101, add.startShapeId, add.endShapeId, add.startShapeType, add.endShapeType)
            },
            isDrawing = drawing.value,
            stylusPoints = stroke,
            onScrollChange = { zoom.value = (zoom.value * (1f - it.y * 0.1f)).coerceIn(0.2f, 5f) },
            onDrawStart = { stroke.clear(); stroke += it },
            onDrawChange = { stroke += it },
            modifier = Modifier.background(Color(0xFFF4F4F0)),
        ) { note ->
            val selected = (action.value as? Action.ShapeAction)?.shape?.id == note.id
            // A double-clicked note gets a yellow background; a single selection gets a thicker
            // blue border and the side handles below.
            val opened = (action.value as? Action.DoubleClicked)?.shape?.id == note.id
            Box(
                Modifier.fillMaxSize()
                    .background(if (opened) Color(0xFFFFF59D) else Color.White)
                    .border(if (selected) 2.dp else 1.dp, if (selected) Color.Blue else Color.Gray)
                    .drawBehind {
                        // One handle sits at the midpoint of each side, with radius 8 × zoom, so
                        // 16 px at zoom 2.
                        if (selected) {
                            listOf(Offset(0f, size.height / 2), Offset(size.width / 2, 0f), Offset(size.width, size.height / 2), Offset(size.width / 2, size.height))
                                .forEach { drawCircle(Color.Blue, radius = 8f * zoom.value, center = it) }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) { BasicText(note.text) }
        }
    }
}
