package com.brirato.dataviz.core.graph.model

/** The node ids of each group, by group name. */
data class GroupModel<Id>(val groups: Map<String, List<Id>>) {
    companion object {
        fun <Id> empty(): GroupModel<Id> = GroupModel(emptyMap())
    }
}

/** A [GroupModel] with the group of each node looked up. */
class GroupIndex<Id>(val members: Map<String, List<Id>>, val groupOf: Map<Id, String>) {
    companion object {
        fun <Id> build(groupModel: GroupModel<Id>): GroupIndex<Id> = GroupIndex(
            groupModel.groups,
            buildMap { groupModel.groups.forEach { (group, ids) -> ids.forEach { put(it, group) } } },
        )
    }
}
