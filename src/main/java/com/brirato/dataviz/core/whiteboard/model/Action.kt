/*
 * Holds the board's one current selection: a shape, a double-clicked shape or a connection, told
 * apart by type checks such as as? casts.
 */
package com.brirato.dataviz.core.whiteboard.model

/** What the user has selected on the board. */
sealed interface Action<ShapeType : Shape<Id>, Id> {
    data class ShapeAction<ShapeType : Shape<Id>, Id>(val shape: ShapeType) : Action<ShapeType, Id>
    data class DoubleClicked<ShapeType : Shape<Id>, Id>(val shape: ShapeType) : Action<ShapeType, Id>
    data class Connection<ShapeType : Shape<Id>, Id>(val selectedConnection: SelectedConnection<Id>) : Action<ShapeType, Id>
}
