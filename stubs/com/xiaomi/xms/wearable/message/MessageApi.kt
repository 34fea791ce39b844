// Stand-in for Xiaomi's wearable SDK (no registry serves it): messages to and from the in-memory
// band of StandInBand.
package com.xiaomi.xms.wearable.message

import com.xiaomi.xms.wearable.StandInBand
import com.xiaomi.xms.wearable.tasks.Task

class MessageApi internal constructor() {
    fun addListener(nodeId: String, listener: OnMessageReceivedListener): Task<Unit> =
        Task { StandInBand.reach(nodeId); StandInBand.listeners[nodeId] = listener }

    fun removeListener(nodeId: String): Task<Unit> = Task { StandInBand.listeners.remove(nodeId); Unit }

    fun sendMessage(nodeId: String, message: ByteArray): Task<Int> =
        Task { StandInBand.reach(nodeId); StandInBand.receive(String(message, Charsets.UTF_8)); message.size }
}
