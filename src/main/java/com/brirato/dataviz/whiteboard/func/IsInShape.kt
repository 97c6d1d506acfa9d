package com.brirato.dataviz.whiteboard.func

import androidx.compose.ui.geometry.Offset
import com.brirato.dataviz.core.whiteboard.model.ResizeType

fun isInShape(
    mousePosition: Offset,
    shapePosition: Offset,
    shapeSize: Offset
): Boolean {

    val left = shapePosition.x
    val top = shapePosition.y

    val right = shapePosition.x + shapeSize.x
    val bottom = shapePosition.y + shapeSize.y

    val mouseX = mousePosition.x
    val mouseY = mousePosition.y

    // Bounds are inclusive, so a point exactly on an edge counts as inside; a negative size makes
    // this always false.
    return left <= mouseX && mouseX <= right && top <= mouseY && mouseY <= bottom

}

/**
 * Null means the point is outside both the rectangle and every corner circle.
 */
fun isInShapeComplex(mousePosition: Offset, shapePosition: Offset, shapeSize: Offset, detectionPercent:Float = 0.1f, circleRadius: Float? = null): InShape? {
    val left = shapePosition.x
    val top = shapePosition.y
    val right = shapePosition.x + shapeSize.x
    val bottom = shapePosition.y + shapeSize.y
    val mouseX = mousePosition.x
    val mouseY = mousePosition.y

    // Define corner positions
    val topLeft = Offset(left, top)
    val topRight = Offset(right, top)
    val bottomLeft = Offset(left, bottom)
    val bottomRight = Offset(right, bottom)

    // Check if mouse is inside any of the corner circles FIRST (higher priority)
    if (circleRadius != null) {
        // Helper function to check if mouse is inside a circle
        fun isInsideCircle(point: Offset, center: Offset, radius: Float): Boolean {
            val dx = point.x - center.x
            val dy = point.y - center.y
            return dx * dx + dy * dy <= radius * radius
        }

        // Check corners first (they have priority over edges)
        when {
            // This runs before the bounds check, so points just outside a corner still resize.
            // When circles overlap on a small shape, the earlier corner wins, top-left first.
            isInsideCircle(mousePosition, topLeft, circleRadius) -> return InShape.Resize(ResizeType.TopLeft)
            isInsideCircle(mousePosition, topRight, circleRadius) -> return InShape.Resize(ResizeType.TopRight)
            isInsideCircle(mousePosition, bottomLeft, circleRadius) -> return InShape.Resize(ResizeType.BottomLeft)
            isInsideCircle(mousePosition, bottomRight, circleRadius) -> return InShape.Resize(ResizeType.BottomRight)
        }
    }

    // Calculate detection thresholds (e.g., 10% from each edge)
    val detectionThresholdX = shapeSize.x * detectionPercent
    // For example, a width of 200 and a percent of 0.1 give a 20-unit band inside the left and
    // right edges.
    val detectionThresholdY = shapeSize.y * detectionPercent

    // Check if mouse is inside the shape bounds
    if (left <= mouseX && mouseX <= right && top <= mouseY && mouseY <= bottom) {

        // Check which edge the mouse is near using percentage-based detection
        return when {
            // Left edge
            mouseX <= left + detectionThresholdX -> {
                // Left and right are tested before top and bottom, so without corner circles a
                // point near a corner resizes horizontally.
                InShape.Resize(ResizeType.Left)
            }

            // Right edge
            mouseX >= right - detectionThresholdX -> {
                InShape.Resize(ResizeType.Right)
            }

            // Top edge
            mouseY <= top + detectionThresholdY -> {
                InShape.Resize(ResizeType.Top)
            }

            // Bottom edge
            mouseY >= bottom - detectionThresholdY -> {
                InShape.Resize(ResizeType.Bottom)
            }

            // Inside the shape but not near any edge
            else -> InShape.Body

        }
    }

    // Mouse is outside the shape
    return null
}
