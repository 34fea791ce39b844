// Stand-in for the band itself, behind the wearable SDK stand-in: one node in memory with the
// band app installed. It keeps the accounts it is sent and answers the phone's commands in the
// formats the phone reads. A run or test may set it disconnected or fill its list first.
package com.xiaomi.xms.wearable

import android.os.Handler
import android.os.Looper
import com.xiaomi.xms.wearable.auth.Permission
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener
import com.xiaomi.xms.wearable.node.Node
import org.json.JSONArray
import org.json.JSONObject

object StandInBand {
    var connected = true
    val node = Node("band-1", "Smart Band")
    /** The band's accounts, in its order, as the JSON objects it was sent. */
    val accounts = mutableListOf<JSONObject>()
    internal val granted = mutableSetOf<Permission>()
    internal val listeners = mutableMapOf<String, OnMessageReceivedListener>()

    internal fun reach(nodeId: String) {
        if (!connected || nodeId != node.id) throw IllegalStateException("设备未连接")
    }

    internal fun receive(text: String) {
        val message = JSONObject(text)
        when {
            message.has("list") -> objects(message.getJSONArray("list")).forEach { account ->
                if (accounts.none { it.getString("key") == account.getString("key") }) accounts += account
            }
            message.optString("cmd") == "getAccounts" -> reply(JSONObject().put("list", JSONArray(accounts)))
            message.optString("cmd") == "deleteAccount" -> {
                val key = message.getString("key")
                accounts.removeAll { it.getString("key") == key }
                reply(JSONObject().put("cmd", "deleteConfirmation").put("key", key).put("success", true))
            }
            message.optString("cmd") == "reorderAccounts" -> {
                accounts.clear()
                accounts += objects(message.getJSONArray("accounts"))
                reply(JSONObject().put("cmd", "reorderConfirmation").put("success", true))
            }
        }
    }

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }

    private fun reply(message: JSONObject) = Handler(Looper.getMainLooper()).post {
        listeners[node.id]?.onMessageReceived(node.id, message.toString().toByteArray())
    }
}
