/*
 * Mutable record of a node index, squared distance, screen point and forced flag.
 */
package com.brirato.dataviz.graph.ui

class VisibleTextData {
    var nodeIndex = -1
    var distSq = 0f
    var screenX = 0f
    var screenY = 0f
    var forced = false
}
