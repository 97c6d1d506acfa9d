package com.brirato.dataviz.whiteboard.func

import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.whiteboard.model.Action
import com.brirato.dataviz.core.whiteboard.model.DragType
import com.brirato.dataviz.core.whiteboard.model.Shape
import com.brirato.dataviz.core.whiteboard.model.getAllSides

/**
 * What a drag starting at board position [pos] takes hold of: a side handle (a circle [sizeRound]
 * wide) or an edge or corner of the selected shape, else the body of the topmost shape there.
 */
internal fun <ShapeType : Shape<Id>, Id> getShapeGlobalDragType(
    pos: Offset,
    shapes: List<ShapeType>,
    action: Action<ShapeType, Id>?,
    sizeRound: Float,
    circleRadius: Float?,
): Pair<DragType<Id>, ShapeType>? {
    val selectedId = (action as? Action.ShapeAction)?.shape?.id
    val selected = shapes.lastOrNull { selectedId != null && it.id == selectedId }
    if (selected != null) {
        getAllSides().firstOrNull { side ->
            isInSidePosition(pos, selected.position, selected.size, side, sizeRound / 2f)
        }?.let { side ->
            return DragType.Connection(selected.id, side, selected) to selected
        }
        val inShape = isInShapeComplex(pos, selected.position, selected.size, circleRadius = circleRadius)
        if (inShape is InShape.Resize) return DragType.Resize(selected.id, inShape.type) to selected
    }
    return shapes.lastOrNull { isInShape(pos, it.position, it.size) }?.let { DragType.ShapeDrag(it.id) to it }
}
