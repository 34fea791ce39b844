package cn.tormera.band.TOTPauthenticator

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import cn.tormera.band.TOTPauthenticator.sync.SyncManager
import cn.tormera.band.TOTPauthenticator.ui.theme.BandTOTPAPPTheme
import cn.tormera.band.TOTPauthenticator.utils.LocalAccountManager
import com.xiaomi.xms.wearable.Wearable
import com.xiaomi.xms.wearable.auth.Permission
import com.xiaomi.xms.wearable.message.MessageApi
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener
import com.xiaomi.xms.wearable.node.Node
import com.xiaomi.xms.wearable.node.NodeApi
import com.xiaomi.xms.wearable.tasks.Task
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private lateinit var nodeApi: NodeApi
    private lateinit var messageApi: MessageApi
    internal lateinit var localAccountManager: LocalAccountManager
    private lateinit var syncManager: SyncManager

    private lateinit var curNode: Node
    private lateinit var nodeId: String
    private var isListenerRegistered = false
    /**
     * Bound to the main looper, so the delayed band re-request posted after a delete runs on the
     * UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Each of these holders is read inside setContent, so assigning .value recomposes MainScreen
     * with the new list or flag.
     */
    internal var accountsState = mutableStateOf(emptyList<TOTPInfo>())
    private var bandAccountsState = mutableStateOf(emptyList<TOTPInfo>())
    private var showSyncScreen = mutableStateOf(false)
    private var showAddMenu = mutableStateOf(false)
    private var showQRScanner = mutableStateOf(false)
    private var showManualAdd = mutableStateOf(false)

    private var connectionStatusState = mutableStateOf("设备未连接")
    private var isConnectedState = mutableStateOf(false)

    private var syncLogsState = mutableStateOf(listOf<String>())

    internal var showAccountDetails = mutableStateOf(false)
    internal var selectedAccount = mutableStateOf<TOTPInfo?>(null)

    internal var isReorderMode = mutableStateOf(false)

    // Handles account lists and delete/reorder confirmations sent by the band
    private val messageListener = OnMessageReceivedListener { nodeId, messageEvent ->
        try {
            // The payload is UTF-8 JSON. Text that isn't valid JSON throws, and the catch below
            // only logs it, so no state changes.
            val messageString = String(messageEvent, Charsets.UTF_8)
            log("📨 收到手环消息: ${messageString.length}...")

            val jsonObject = JSONObject(messageString)

            // The "list" and "cmd" keys are checked separately and in this order, so one message
            // can both replace the band list and carry a confirmation.
            if (jsonObject.has("list")) {
                val accounts = mutableListOf<TOTPInfo>()
                val jsonArray = jsonObject.getJSONArray("list")

                for (i in 0 until jsonArray.length()) {
                    val accountJson = jsonArray.getJSONObject(i)
                    // The name, usr and key fields are required: if any is missing, getString
                    // throws and the whole list is dropped. The other fields fall back to SHA1, 6
                    // digits, a 30 second period and "totp".
                    val account = TOTPInfo(
                        name = accountJson.getString("name"),
                        usr = accountJson.getString("usr"),
                        key = accountJson.getString("key"),
                        algorithm = accountJson.optString("algorithm", "SHA1"),
                        digits = accountJson.optInt("digits", 6),
                        period = accountJson.optInt("period", 30),
                        type = accountJson.optString("type", "totp")
                    )
                    accounts.add(account)
                }

                // This replaces the band list wholesale. An empty "list" array clears it.
                bandAccountsState.value = accounts
                log("✅ 成功接收到 ${accounts.size} 个手环账户")
            }

            if (jsonObject.has("cmd") && jsonObject.getString("cmd") == "deleteConfirmation") {
                val key = jsonObject.getString("key")
                // If "success" is missing, getBoolean throws. That skips the whole confirmation,
                // including the toast.
                val success = jsonObject.getBoolean("success")

                if (success) {
                    log("✅ 手环账户删除成功")
                    Toast.makeText(this@MainActivity, "手环账户删除成功", Toast.LENGTH_SHORT).show()

                    val currentAccounts = bandAccountsState.value.toMutableList()
                    // This removes every band entry with that key, not just the first, so
                    // duplicates sharing a key all disappear.
                    val removed = currentAccounts.removeAll { it.key == key }

                    if (removed) {
                        bandAccountsState.value = currentAccounts
                        log("🔄 已立即更新UI，移除删除的账户")
                    }

                    // The local removal shows at once. One second later the band's own list is
                    // requested and replaces it.
                    handler.postDelayed({
                        requestBandAccounts()
                    }, 1000)
                } else {
                    log("❌ 手环账户删除失败")
                    Toast.makeText(this@MainActivity, "手环账户删除失败", Toast.LENGTH_SHORT).show()
                }
            }

            if (jsonObject.has("cmd") && jsonObject.getString("cmd") == "reorderConfirmation") {
                val success = jsonObject.getBoolean("success")

                if (success) {
                    log("✅ 手环账户重排序成功")
                    Toast.makeText(this@MainActivity, "手环账户重排序成功", Toast.LENGTH_SHORT).show()
                    requestBandAccounts()
                } else {
                    log("❌ 手环账户重排序失败")
                    Toast.makeText(this@MainActivity, "手环账户重排序失败", Toast.LENGTH_SHORT).show()
                }
            }

        } catch (e: Exception) {
            log("❌ 解析手环消息失败: ${e.message}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        nodeApi = Wearable.getNodeApi(this)
        messageApi = Wearable.getMessageApi(this)
        localAccountManager = LocalAccountManager(this)
        syncManager = SyncManager(this, nodeApi, messageApi)

        // The wearable connection is started only after these managers exist, because the
        // connection callbacks use nodeApi and messageApi.
        loadAccounts()
        initializeWearableConnection()

        // Back closes the topmost open screen before leaving the app
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    showAccountDetails.value -> showAccountDetails.value = false
                    showManualAdd.value -> showManualAdd.value = false
                    showQRScanner.value -> showQRScanner.value = false
                    showAddMenu.value -> showAddMenu.value = false
                    // Reorder mode closes on back only while the sync screen is hidden. Otherwise
                    // the sync screen closes and isReorderMode stays set. The order of these
                    // branches decides which screen closes first.
                    isReorderMode.value && !showSyncScreen.value -> isReorderMode.value = false
                    showSyncScreen.value -> showSyncScreen.value = false
                    else -> finish()
                }
            }
        })

        setContent {
            BandTOTPAPPTheme {
                MainScreen(
                    accounts = accountsState.value,
                    bandAccounts = bandAccountsState.value,
                    showSyncScreen = showSyncScreen.value,
                    showAddMenu = showAddMenu.value,
                    showQRScanner = showQRScanner.value,
                    showManualAdd = showManualAdd.value,
                    connectionStatus = connectionStatusState.value,
                    isConnected = isConnectedState.value,
                    syncLogs = syncLogsState.value,
                    showAccountDetails = showAccountDetails.value,
                    selectedAccount = selectedAccount.value,
                    isReorderMode = isReorderMode.value,

                    onToggleReorderMode = { isReorderMode.value = !isReorderMode.value },
                    onReorderPhoneAccounts = { fromIndex, toIndex -> reorderPhoneAccounts(fromIndex, toIndex) },
                    onReorderBandAccounts = { fromIndex, toIndex -> reorderBandAccounts(fromIndex, toIndex) },

                    onToggleSyncScreen = { showSyncScreen.value = !showSyncScreen.value },
                    onToggleAddMenu = { showAddMenu.value = !showAddMenu.value },
                    onShowQRScanner = {
                        showAddMenu.value = false
                        showQRScanner.value = true
                    },
                    onShowManualAdd = {
                        showAddMenu.value = false
                        showManualAdd.value = true
                    },
                    onQRScanned = { account ->
                        localAccountManager.addLocalAccount(account)
                        loadAccounts()
                        syncManager.addAccountFromQR(account)
                        showQRScanner.value = false
                        showToast("账户已保存到手机，正在同步到手环...")
                    },
                    onCancelQRScan = { showQRScanner.value = false },
                    onManualAdd = { name, usr, key ->
                        val account = TOTPInfo(name, usr, key)
                        localAccountManager.addLocalAccount(account)
                        loadAccounts()
                        syncManager.addAccountFromQR(account)
                        showManualAdd.value = false
                        showToast("账户已保存到手机，正在同步到手环...")
                    },
                    onCancelManualAdd = { showManualAdd.value = false },
                    onRequestBandAccounts = { requestBandAccounts() },
                    onRefreshBandAccounts = { requestBandAccounts() },
                    onRefreshConnection = { queryConnectedDevices() },
                    onLog = { message -> log(message) },
                    onBackPressed = { showSyncScreen.value = false },
                    onBackFromQRScanner = { showQRScanner.value = false },
                    onBackFromManualAdd = { showManualAdd.value = false },
                    onBackFromAccountDetails = { showAccountDetails.value = false },
                    onDeleteAccount = { account -> },
                    onDeleteLocalAccount = { account -> },
                    onAccountClick = { account ->
                        selectedAccount.value = account
                        showAccountDetails.value = true
                    }
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The nodeId guard is needed because nodeId is lateinit and is assigned only after a query
        // finds at least one node.
        if (isListenerRegistered && ::nodeId.isInitialized) {
            messageApi.removeListener(nodeId)
            isListenerRegistered = false
            log("🔄 已清理消息监听器")
        }
    }

    private fun initializeWearableConnection() {
        queryConnectedDevices()
    }

    private fun queryConnectedDevices() {
        // Status is reset to disconnected before every query. A failure or an empty result leaves
        // it false.
        connectionStatusState.value = "正在连接..."
        isConnectedState.value = false

        val connectedNodes: Task<MutableList<Node>> = nodeApi.getConnectedNodes()

        connectedNodes.addOnSuccessListener { nodes ->
            if (nodes.isNotEmpty()) {
                // Only the first connected node is used. Repeated queries may overwrite curNode
                // and nodeId.
                curNode = nodes[0]
                nodeId = curNode.id
                connectionStatusState.value = "已连接: ${curNode.name}"
                isConnectedState.value = true
                log("🔗 已连接到设备: ${curNode.name}")
                checkAndRequestPermissions()
            } else {
                connectionStatusState.value = "未找到设备"
                isConnectedState.value = false
                log("❌ 未找到连接的设备")
            }
        }.addOnFailureListener { e ->
            connectionStatusState.value = "连接失败: ${e.message}"
            isConnectedState.value = false
            log("❌ 查询设备失败: ${e.message}")
        }
    }

    private fun checkAndRequestPermissions() {
        // The Bluetooth request is asynchronous. The code below runs without waiting for the
        // user's answer. 1001 is the request code for that result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH), 1001)
        }

        val authApi = Wearable.getAuthApi(this)

        // This is true only when a node has been found. Without a node, no wearable permission
        // check happens and no listener is set up.
        if (::nodeId.isInitialized) {
            val checkTask: Task<Boolean> = authApi.checkPermission(nodeId, Permission.DEVICE_MANAGER)

            // setupMessageListener is reached only after DEVICE_MANAGER is confirmed present or is
            // granted here. If either task fails, the failure is only logged.
            checkTask.addOnSuccessListener { isOk ->
                if (!isOk) {
                    val requestTask: Task<Array<Permission>> = authApi.requestPermission(
                        nodeId, Permission.DEVICE_MANAGER
                    )
                    // Any successful completion of the request leads to listener setup. The
                    // returned permissions array is not inspected.
                    requestTask.addOnSuccessListener { permissions ->
                        log("✅ 权限已获取")
                        setupMessageListener()
                    }.addOnFailureListener { e ->
                        log("❌ 权限获取失败: ${e.message}")
                    }
                } else {
                    log("✅ 权限已存在")
                    setupMessageListener()
                }
            }.addOnFailureListener { e ->
                log("❌ 权限检查失败: ${e.message}")
            }
        }
    }
}
