/*
 * Links the phone to a connected wearable node, compares phone and watch account lists, and moves
 * accounts between them. initializeConnection must run first, because its asynchronous success
 * callback stores the node id and registers the message listener. Until that id is set,
 * syncToWatch returns false and cleanup does nothing. Phone accounts are read from and written to
 * LocalAccountManager. The watch receives the account list as one JSON message through MessageApi,
 * and getMergedAccounts only combines the two lists it is given into SyncAccount entries.
 */
package cn.tormera.band.TOTPauthenticator.sync

import android.content.Context
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import cn.tormera.band.TOTPauthenticator.utils.LocalAccountManager
import com.xiaomi.xms.wearable.message.MessageApi
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener
import com.xiaomi.xms.wearable.node.Node
import com.xiaomi.xms.wearable.node.NodeApi
import org.json.JSONObject

class SyncManager(
    private val context: Context,
    private val nodeApi: NodeApi,
    private val messageApi: MessageApi
) {
    /**
     * Both stay null until the node lookup's success callback runs.
     */
    private var currentNode: Node? = null
    private var nodeId: String? = null
    private val localAccountManager = LocalAccountManager(context)

    suspend fun initializeConnection(): Boolean {
        return try {
            // Returns true as soon as the request is made, so nodeId may still be null right after
            // this call returns.
            nodeApi.getConnectedNodes().addOnSuccessListener { nodes ->
                if (nodes.isNotEmpty()) {
                    // When several nodes are connected, only the first is used.
                    currentNode = nodes[0]
                    nodeId = currentNode?.id
                    setupMessageListener()
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun setupMessageListener() {
        nodeId?.let { id ->
            messageApi.addListener(id, messageListener)
        }
    }


    fun getPhoneAccounts(): List<TOTPInfo> {
        return localAccountManager.loadAccounts()
    }


    suspend fun getWatchAccounts(): List<TOTPInfo> {
        return emptyList()
    }

    fun getMergedAccounts(phoneAccounts: List<TOTPInfo>, watchAccounts: List<TOTPInfo>): List<SyncAccount> {
        val merged = mutableListOf<SyncAccount>()
        // Accounts are matched by "name_key"
        val phoneMap = phoneAccounts.associateBy { "${it.name}_${it.key}" }
        // Name and key must both match. If keys repeat, associateBy keeps only the last entry, but
        // only key membership is checked here.
        val watchMap = watchAccounts.associateBy { "${it.name}_${it.key}" }
        
        // Example: phone [A, B] and watch [B, C] give A PHONE_ONLY, B SYNCED holding the phone's
        // copy, and C WATCH_ONLY.
        phoneAccounts.forEach { phoneAcc ->
            val existsOnWatch = watchMap.containsKey("${phoneAcc.name}_${phoneAcc.key}")
            merged.add(
                SyncAccount(
                    account = phoneAcc,
                    status = if (existsOnWatch) SyncStatus.SYNCED else SyncStatus.PHONE_ONLY
                )
            )
        }
        // Watch accounts that match a phone account were already added as SYNCED, so only the
        // unmatched ones are added here.
        watchAccounts.forEach { watchAcc ->
            val existsOnPhone = phoneMap.containsKey("${watchAcc.name}_${watchAcc.key}")
            if (!existsOnPhone) {
                merged.add(
                    SyncAccount(
                        account = watchAcc,
                        status = SyncStatus.WATCH_ONLY
                    )
                )
            }
        }
        
        // Orders the result by account name, whichever side each entry came from.
        return merged.sortedBy { it.account.name }
    }

    suspend fun syncToWatch(accounts: List<TOTPInfo>): Boolean {
        return try {
            // Builds {"list":[...]} from each account's JSON text, and an empty list gives
            // {"list":[]}.
            nodeId?.let { id ->
                val send = "{\"list\":" +
                        accounts.joinToString(",", "[", "]") { account ->
                            account.toJsonString()
                        } + "}"
                // Kotlin's toByteArray encodes the text as UTF-8.
                val bytes = send.toByteArray()
                messageApi.sendMessage(id, bytes)
                    .addOnSuccessListener {
                    }
                // True means the send was requested, not that the watch received it.
                true
            } ?: false
        } catch (e: Exception) {
            false
        }
    }

    fun syncToPhone(accounts: List<TOTPInfo>) {
        // Each account is passed to addAccount in list order.
        accounts.forEach { localAccountManager.addAccount(it) }
    }

    fun cleanup() {
        // Needs the same node id that setupMessageListener used to register the listener.
        nodeId?.let { messageApi.removeListener(it) }
    }

    private val messageListener = OnMessageReceivedListener { nodeId, message ->
        try {
            val jsonString = String(message)
            // Bytes that are not valid JSON throw here, and the catch below prints the stack
            // trace.
            val jsonObject = JSONObject(jsonString)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
