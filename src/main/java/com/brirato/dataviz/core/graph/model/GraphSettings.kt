package com.brirato.dataviz.core.graph.model

/** [isMoving]: whether the layout runs at all. */
data class GraphSettings(
    val view: ViewSettings = ViewSettings(),
    val groupSettings: GroupSettings = GroupSettings(),
    val isMoving: Boolean = true,
) {
    companion object {
        val default = GraphSettings()
    }
}

/** Node radius (see [GraphNode.getCircleSize]) and the frame time the layout steps are scaled to. */
data class ViewSettings(
    val circleSize: Float = 10f,
    val circleSizeMultiplier: Float = 3f,
    val targetFrameMs: Long = 16L,
)

/** Group hulls and the pull that holds a group together; hulls are recomputed at the given intervals. */
data class GroupSettings(
    val enabled: Boolean = false,
    val hullSettledIntervalMs: Long = 1_000L,
    val hullRecomputeIntervalMs: Long = 100L,
)
