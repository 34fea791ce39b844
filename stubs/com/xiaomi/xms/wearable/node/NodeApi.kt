// Stand-in for Xiaomi's wearable SDK (no registry serves it): device queries, answered by the
// in-memory band of StandInBand.
package com.xiaomi.xms.wearable.node

import com.xiaomi.xms.wearable.StandInBand
import com.xiaomi.xms.wearable.tasks.Task

class NodeApi internal constructor() {
    fun getConnectedNodes(): Task<MutableList<Node>> =
        Task { if (StandInBand.connected) mutableListOf(StandInBand.node) else mutableListOf() }

    fun isWearAppInstalled(nodeId: String): Task<Boolean> = Task { StandInBand.reach(nodeId); true }

    fun launchWearApp(nodeId: String, uri: String): Task<Unit> = Task { StandInBand.reach(nodeId) }
}
