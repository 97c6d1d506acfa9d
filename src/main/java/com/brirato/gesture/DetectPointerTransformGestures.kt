package com.brirato.gesture

import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.abs

/**
 * Taps, double taps, hover, mouse scroll and one- or many-pointer drags (pan, zoom, rotation) in one loop.
 *
 * - [onHover] gets the pointer's position on every event but scrolls, pressed or not.
 * - A press calls [onPointerPress]; once the pointers have moved past touch slop while their count meets
 *   [requisite] against [numberOfPointers], [onDragStart] gets the press, then [onGesture] every move
 *   (the first one carries the motion since the press), and [onDragEnd] the last pointer's release.
 * - A press released before touch slop with a single pointer is a tap; a tap soon after another one,
 *   near it, is a double tap instead. Every gesture ends with [onPointerRelease].
 * - A gesture whose events another handler consumed ends with [onGestureCancelled].
 * - With [consume], the events handled here are consumed.
 */
suspend fun PointerInputScope.detectPointerTransformGestures(
    numberOfPointers: Int,
    requisite: PointerRequisite,
    consume: Boolean,
    onPointerPress: (PointerInputChange) -> Unit = {},
    onTap: (Offset) -> Unit = {},
    onDoubleTap: (Offset) -> Unit = {},
    onHover: (Offset) -> Unit = {},
    onMouseScroll: (Offset) -> Unit = {},
    onDragStart: (PointerInputChange) -> Unit = {},
    onGesture: (
        centroid: Offset,
        pan: Offset,
        zoom: Float,
        rotation: Float,
        mainChange: PointerInputChange,
        changes: List<PointerInputChange>,
    ) -> Unit,
    onDragEnd: (PointerInputChange) -> Unit = {},
    onPointerRelease: (PointerInputChange) -> Unit = {},
    onGestureCancelled: () -> Unit = {},
) {
    // Long.MIN_VALUE keeps the first tap from ever being a double tap. MIN_VALUE plus the timeout
    // stays far below any uptime, and that sum cannot overflow.
    var lastTapTime = Long.MIN_VALUE
    var lastTapPosition = Offset.Zero
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            val first = event.changes.first()
            // Scrolls go only to onMouseScroll. They never report hover or start a press.
            if (event.type == PointerEventType.Scroll) {
                onMouseScroll(first.scrollDelta)
                if (consume) first.consume()
                continue
            }
            onHover(first.position)
            // Events without a new down, such as hover moves, only report the position.
            val down = event.changes.firstOrNull { it.changedToDown() } ?: continue
            onPointerPress(down)
            if (consume) down.consume()

            var dragging = false
            var pastSlop = false
            var multiTouch = false
            var motion = Offset.Zero
            var zoomMotion = 1f
            while (true) {
                val move = awaitPointerEvent()
                // Any change consumed elsewhere ends the gesture at once, with no release or
                // drag-end callback.
                if (move.changes.any { it.isConsumed }) {
                    onGestureCancelled()
                    break
                }
                // Falls back to the first change when the pressing pointer is not in the event.
                val main = move.changes.firstOrNull { it.id == down.id } ?: move.changes.first()
                onHover(main.position)
                val pressed = move.changes.filter { it.pressed }
                if (pressed.isEmpty()) {
                    if (dragging) {
                        onDragEnd(main)
                    } else if (!pastSlop && !multiTouch) {
                        val isDouble = main.uptimeMillis <= lastTapTime + viewConfiguration.doubleTapTimeoutMillis &&
                            (main.position - lastTapPosition).getDistance() <= viewConfiguration.touchSlop * 2
                        if (isDouble) onDoubleTap(main.position) else onTap(main.position)
                        // After a double tap the time resets, so a third quick tap is single
                        // again.
                        lastTapTime = if (isDouble) Long.MIN_VALUE else main.uptimeMillis
                        lastTapPosition = main.position
                    }
                    if (consume) main.consume()
                    onPointerRelease(main)
                    break
                }
                // This stays set after fingers lift, so a pinch that ends on one pointer is no
                // tap.
                if (pressed.size > 1) multiTouch = true
                val zoomChange = move.calculateZoom()
                val panChange = move.calculatePan()
                if (!dragging) {
                    motion += panChange
                    zoomMotion *= zoomChange
                    // Zoom counts as pixels of spread: zoom 1.5 over a centroid size of 40 is 20
                    // px.
                    pastSlop = pastSlop || motion.getDistance() > viewConfiguration.touchSlop ||
                        abs(1 - zoomMotion) * move.calculateCentroidSize(useCurrent = false) > viewConfiguration.touchSlop
                }
                // Past slop stays true while the pointer count fails the requisite, and motion
                // keeps adding up until it is met.
                if (pastSlop && requisite.isMet(pressed.size, numberOfPointers)) {
                    val pan = if (dragging) panChange else motion
                    val zoom = if (dragging) zoomChange else zoomMotion
                    if (!dragging) {
                        dragging = true
                        onDragStart(down)
                    }
                    onGesture(move.calculateCentroid(useCurrent = false), pan, zoom, move.calculateRotation(), main, pressed)
                    // Only changes that moved are consumed, and only once dragging.
                    if (consume) move.changes.forEach { if (it.positionChanged()) it.consume() }
                }
            }
        }
    }
}
