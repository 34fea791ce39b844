// Stand-in for Xiaomi's wearable SDK (no registry serves it): receives the band's messages.
package com.xiaomi.xms.wearable.message

fun interface OnMessageReceivedListener {
    fun onMessageReceived(nodeId: String, message: ByteArray)
}
