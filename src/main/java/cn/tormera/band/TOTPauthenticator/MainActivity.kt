/*
 * Keeps one-time-password accounts on the phone and exchanges them with a connected wearable band
 * through the wearable library's node, auth and message APIs. At start it loads the local
 * accounts, finds the first connected node and checks the device permission. Once permission holds
 * it registers messageListener and asks the band for its list; the band's replies arrive in that
 * listener and replace bandAccountsState. Accounts are added by QR scan, by the manual dialog or
 * by importing a text file through the parsers at the end of the class, and each is saved through
 * LocalAccountManager and then reloaded into accountsState. The Compose screens read the
 * mutableStateOf holders, so each handler changes the UI only by assigning one of them, and log()
 * feeds the capped list shown on the sync screen.
 */
package cn.tormera.band.TOTPauthenticator

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import cn.tormera.band.TOTPauthenticator.components.AccountDetailsDialog
import cn.tormera.band.TOTPauthenticator.components.AddTokenMenu
import cn.tormera.band.TOTPauthenticator.components.ManualAddDialog
import cn.tormera.band.TOTPauthenticator.components.SyncScreen
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import cn.tormera.band.TOTPauthenticator.scanner.QRCodeScanner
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
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.burnoutcrew.reorderable.rememberReorderableLazyListState
import org.burnoutcrew.reorderable.reorderable
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * These four are assigned at the start of onCreate, before any other method runs. loadAccounts
     * and the wearable calls would throw UninitializedPropertyAccessException if they were called
     * earlier.
     */
    private lateinit var nodeApi: NodeApi
    private lateinit var messageApi: MessageApi
    internal lateinit var localAccountManager: LocalAccountManager
    private lateinit var syncManager: SyncManager

    /**
     * Assigned only in the success branch of queryConnectedDevices when at least one node is
     * returned, and read only in that same branch, so it is never read while unset.
     */
    private lateinit var curNode: Node
    /**
     * Every method that talks to the band checks this first; while it is null those methods log
     * and show a "not connected" toast instead of sending. A later successful query overwrites it
     * with the new first node.
     */
    private var nodeId: String? = null
    /**
     * Set true only when addListener succeeds. setupMessageListener reads it to remove the
     * previous registration before adding a new one, and onDestroy reads it to decide whether a
     * removal is needed.
     */
    private var isListenerRegistered = false
    /**
     * Runs the delayed requestBandAccounts calls (1, 2 or 3 seconds after a send, a registration
     * or an app launch) on the main thread. onDestroy clears every pending callback on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Each of these holders is read inside setContent, so assigning .value recomposes MainScreen
     * with the new list or flag. Recomposition follows assignment of a new list, not changes
     * inside the list. Changing the contents of the current list in place would not redraw the
     * screen.
     */
    internal var accountsState = mutableStateOf(emptyList<TOTPInfo>())
    /**
     * Holds the band's view of its accounts. It is replaced by incoming "list" messages, by a
     * successful delete confirmation, and ahead of time by reorderBandAccounts before the band
     * confirms.
     */
    private var bandAccountsState = mutableStateOf(emptyList<TOTPInfo>())
    private var showSyncScreen = mutableStateOf(false)
    private var showAddMenu = mutableStateOf(false)
    private var showQRScanner = mutableStateOf(false)
    private var showManualAdd = mutableStateOf(false)

    /**
     * Status text shown on the sync screen. queryConnectedDevices rewrites it at the start and end
     * of each query, and isConnectedState follows it as a plain flag.
     */
    private var connectionStatusState = mutableStateOf("设备未连接")
    private var isConnectedState = mutableStateOf(false)

    /**
     * Filled only by log(), which keeps at most the latest 100 entries.
     */
    private var syncLogsState = mutableStateOf(listOf<String>())

    /**
     * Both are set from outside this class. The details dialog renders only when selectedAccount
     * is non-null, so a visible flag with a null selection shows an empty overlay.
     */
    internal var showAccountDetails = mutableStateOf(false)
    internal var selectedAccount = mutableStateOf<TOTPInfo?>(null)

    /**
     * Back clears this flag only while the sync screen is hidden. With the sync screen open, back
     * closes the sync screen and leaves this flag unchanged.
     */
    internal var isReorderMode = mutableStateOf(false)

    // The account whose card is swiped open; the other cards close.
    internal val currentSwipedAccount = mutableStateOf<TOTPInfo?>(null)

    // Handles account lists and delete/reorder confirmations sent by the band
    private val messageListener = OnMessageReceivedListener { nodeId, messageEvent ->
        try {
            // The whole payload is decoded as UTF-8 and must be one JSON object. Any parse error
            // or missing required field falls through to the catch at the end, so the rest of that
            // message is skipped and only a log line is left.
            val messageString = String(messageEvent, Charsets.UTF_8)
            log("📨 收到手环消息: ${messageString.length}...")

            val jsonObject = JSONObject(messageString)

            // The "list", "deleteConfirmation" and "reorderConfirmation" checks are independent
            // and run in this order, so a single message carrying both a list and a cmd is handled
            // by each matching branch.
            if (jsonObject.has("list")) {
                val accounts = mutableListOf<TOTPInfo>()
                val jsonArray = jsonObject.getJSONArray("list")

                // name, usr and key are required: a missing one makes getString throw, and the
                // whole list is dropped with bandAccountsState unchanged. The other fields
                // default, so {"name":"A","usr":"b","key":"K"} becomes
                // TOTPInfo("A","b","K","SHA1",6,30,"totp").
                for (i in 0 until jsonArray.length()) {
                    val accountJson = jsonArray.getJSONObject(i)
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

                // The band's list replaces the previous one outright. Nothing is merged, so
                // accounts no longer in the reply disappear from the screen.
                bandAccountsState.value = accounts
                log("✅ 成功接收到 ${accounts.size} 个手环账户")
            }

            // Both "key" and "success" must be present; if either is missing, getString or
            // getBoolean throws and the confirmation is only logged as a parse failure.
            if (jsonObject.has("cmd") && jsonObject.getString("cmd") == "deleteConfirmation") {
                val key = jsonObject.getString("key")
                val success = jsonObject.getBoolean("success")

                if (success) {
                    log("✅ 手环账户删除成功")
                    Toast.makeText(this@MainActivity, "手环账户删除成功", Toast.LENGTH_SHORT).show()

                    // The edit works on a copy, and the copy is assigned back so Compose sees a
                    // new list. removeAll drops every entry with that key, and when nothing
                    // matched, the state is left as it was.
                    val currentAccounts = bandAccountsState.value.toMutableList()
                    val removed = currentAccounts.removeAll { it.key == key }

                    if (removed) {
                        bandAccountsState.value = currentAccounts
                        log("🔄 已立即更新UI，移除删除的账户")
                    }

                    // The band's own list is requested a second later so that the screen ends up
                    // matching the band, not only the local removal.
                    handler.postDelayed({
                        requestBandAccounts()
                    }, 1000)
                } else {
                    log("❌ 手环账户删除失败")
                    Toast.makeText(this@MainActivity, "手环账户删除失败", Toast.LENGTH_SHORT).show()
                }
            }

            // The band's fresh list is requested at once after success and replaces the order that
            // reorderBandAccounts already showed. On failure that order stays on screen until the
            // next list arrives.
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

    /**
     * Order matters here: localAccountManager must exist before loadAccounts, and the wearable
     * APIs before initializeWearableConnection. The connection work is asynchronous, so setContent
     * runs before any node is known, and the UI first shows the "connecting" state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        nodeApi = Wearable.getNodeApi(this)
        messageApi = Wearable.getMessageApi(this)
        localAccountManager = LocalAccountManager(this)
        syncManager = SyncManager(this, nodeApi, messageApi)

        loadAccounts()
        initializeWearableConnection()

        // Back closes the topmost open screen before leaving the app
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The order of the branches sets the priority: details dialog, manual add,
                // scanner, add menu, reorder mode (only off the sync screen), sync screen, and
                // then leaving the activity. For example, with the add menu and the sync screen
                // both open, one press closes the menu and a second press closes the sync screen.
                when {
                    showAccountDetails.value -> showAccountDetails.value = false
                    showManualAdd.value -> showManualAdd.value = false
                    showQRScanner.value -> showQRScanner.value = false
                    showAddMenu.value -> showAddMenu.value = false
                    isReorderMode.value && !showSyncScreen.value -> isReorderMode.value = false
                    showSyncScreen.value -> showSyncScreen.value = false
                    else -> finish()
                }
            }
        })

        setContent {
            BandTOTPAPPTheme {
                // MainActivityContent receives the activity itself and reads its internal state
                // holders and methods, which is why several fields are internal, not private.
                MainActivityContent(this).Content()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending delayed list requests so that none runs after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        // The nodeId guard is needed because nodeId stays null until a query finds at least one
        // node.
        if (isListenerRegistered && nodeId != null) {
            messageApi.removeListener(nodeId!!)
            isListenerRegistered = false
            log("🔄 已清理消息监听器")
        }
    }

    private fun initializeWearableConnection() {
        queryConnectedDevices()
    }

    /**
     * Also called from the sync screen's refresh action, so it resets the status before the
     * asynchronous query. Only the first returned node is used and any others are ignored. A
     * successful query is the only path into checkAndRequestPermissions, and through it into
     * setupMessageListener.
     */
    private fun queryConnectedDevices() {
        connectionStatusState.value = "正在连接..."
        isConnectedState.value = false

        val connectedNodes: Task<MutableList<Node>> = nodeApi.getConnectedNodes()

        connectedNodes.addOnSuccessListener { nodes ->
            if (nodes.isNotEmpty()) {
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

    /**
     * The Bluetooth runtime request is fired without waiting for its result, and the
     * device-manager check below runs at once alongside it. If the device permission check or
     * request fails, no listener is registered, so no band list arrives until the connection is
     * refreshed.
     */
    private fun checkAndRequestPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH), 1001)
        }

        val authApi = Wearable.getAuthApi(this)

        nodeId?.let { nodeId ->
            val checkTask: Task<Boolean> = authApi.checkPermission(nodeId, Permission.DEVICE_MANAGER)

            // isOk false leads to an interactive request, and success of that request, like an
            // already granted permission, ends in setupMessageListener. Both paths therefore
            // converge on the same registration step.
            checkTask.addOnSuccessListener { isOk ->
                if (!isOk) {
                    val requestTask: Task<Array<Permission>> = authApi.requestPermission(
                        nodeId, Permission.DEVICE_MANAGER
                    )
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

    // 设置消息监听器
    private fun setupMessageListener() {
        // Re-registration can happen on every refresh. Removing the old listener first keeps
        // callbacks for the same node from piling up, and the flag is set true again only if the
        // new addListener succeeds.
        nodeId?.let { id ->
            if (isListenerRegistered) {
                messageApi.removeListener(id)
                log("🔄 已移除旧的消息监听器")
                isListenerRegistered = false
            }

            messageApi.addListener(id, messageListener)
                .addOnSuccessListener {
                    log("✅ 消息监听器已注册")
                    isListenerRegistered = true
                    // The first list request is delayed two seconds after registration and is not
                    // sent in the same callback.
                    handler.postDelayed({
                        requestBandAccounts()
                    }, 2000)
                }
                .addOnFailureListener { e ->
                    log("❌ 消息监听器注册失败: ${e.message}")
                    isListenerRegistered = false
                }
        }
    }

    // 打开手环应用
    private fun openWearableApp() {
        // The install check comes before the launch, and a missing app ends with a toast and no
        // list request. When the launch succeeds the list is requested after three seconds; when
        // the launch fails it is still requested at once.
        nodeId?.let { id ->
            log("🔄 正在打开手环应用...")

            nodeApi.isWearAppInstalled(id)
                .addOnSuccessListener { isInstalled ->
                    if (isInstalled) {
                        nodeApi.launchWearApp(id, "pages/index")
                            .addOnSuccessListener {
                                log("✅ 手环应用打开成功")
                                handler.postDelayed({
                                    requestBandAccounts()
                                }, 3000)
                            }
                            .addOnFailureListener { e ->
                                log("❌ 打开手环应用失败: ${e.message}")
                                requestBandAccounts()
                            }
                    } else {
                        log("⚠️ 手环未安装TOTP应用")
                        Toast.makeText(this, "手环未安装TOTP应用，请先安装", Toast.LENGTH_SHORT).show()
                    }
                }
                .addOnFailureListener { e ->
                    log("❌ 检查手环应用安装状态失败: ${e.message}")
                    Toast.makeText(this, "检查手环应用失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
        } ?: run {
            log("❌ 设备未连接")
            Toast.makeText(this, "设备未连接", Toast.LENGTH_SHORT).show()
        }
    }

    // 请求手环账户列表
    private fun requestBandAccounts() {
        // The reply is not returned here. It arrives later as a "list" message in messageListener,
        // and a send failure is only logged.
        nodeId?.let { id ->
            log("📥 请求手环账户列表...")
            val request = "{\"cmd\":\"getAccounts\"}"
            messageApi.sendMessage(id, request.toByteArray())
                .addOnSuccessListener {
                    log("✅ 账户列表请求已发送")
                }
                .addOnFailureListener { e ->
                    log("❌ 账户列表请求失败: ${e.message}")
                }
        } ?: log("❌ 设备未连接")
    }

    // 删除手环上的账户
    private fun deleteBandAccount(account: TOTPInfo) {
        // Only the request is sent here, and bandAccountsState is left alone. The band's
        // "deleteConfirmation" reply, handled in messageListener, removes the account from the
        // screen and triggers a refetch.
        nodeId?.let { id ->
            val deleteCommand = "{\"cmd\":\"deleteAccount\",\"key\":\"${account.key}\"}"
            log("🗑️ 请求删除手环账户: ${account.name}")

            messageApi.sendMessage(id, deleteCommand.toByteArray())
                .addOnSuccessListener {
                    log("✅ 删除请求已发送")
                }
                .addOnFailureListener { e ->
                    log("❌ 删除请求失败: ${e.message}")
                    Toast.makeText(this, "删除请求失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
        } ?: run {
            log("❌ 设备未连接，无法删除")
            Toast.makeText(this, "设备未连接", Toast.LENGTH_SHORT).show()
        }
    }

    // 重排序手环上的账户
    private fun reorderBandAccounts(reorderedAccounts: List<TOTPInfo>) {
        // The command carries the full reordered list, each account serialized by toJsonString
        // into a JSON array. The screen takes the new order before the send completes; a send
        // failure refetches the band's list to restore its real order, and a success waits for the
        // band's "reorderConfirmation".
        nodeId?.let { id ->
            val reorderCommand = "{\"cmd\":\"reorderAccounts\",\"accounts\":${
                reorderedAccounts.joinToString(",", "[", "]") { it.toJsonString() }
            }}"

            log("🔄 发送手环账户重排序命令...")

            // 立即更新UI，实现"假加载"效果
            bandAccountsState.value = reorderedAccounts
            log("🔄 已立即更新UI，新顺序已生效")

            // 发送重排序命令到手环
            messageApi.sendMessage(id, reorderCommand.toByteArray())
                .addOnSuccessListener {
                    log("✅ 重排序命令已发送")
                    Toast.makeText(this, "重排序命令已发送到手环", Toast.LENGTH_SHORT).show()
                }
                .addOnFailureListener { e ->
                    log("❌ 重排序命令失败: ${e.message}")
                    Toast.makeText(this, "重排序失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    // 发送失败时重新从手环获取最新列表
                    requestBandAccounts()
                }
        } ?: run {
            log("❌ 设备未连接，无法重排序")
            Toast.makeText(this, "设备未连接", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Public because other screens call it after changing storage. It replaces accountsState with
     * a fresh list from LocalAccountManager. If loading throws, the previous list stays on screen
     * and the error goes to the log and a toast.
     */
    fun loadAccounts() {
        try {
            log("📂 开始加载本地账户...")
            val accounts = localAccountManager.loadAccounts()
            accountsState.value = accounts
            log("✅ 成功加载 ${accounts.size} 个本地账户")
        } catch (e: Exception) {
            log("❌ 加载账户失败: ${e.message}")
            log("📍 加载账户错误堆栈: ${e.stackTraceToString()}")
            Toast.makeText(this, "加载账户失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // 同步账户到手环
    private fun syncToWearable(accounts: List<TOTPInfo>) {
        // Uses the same "list" key that the band uses in its replies and sends the whole given
        // list in one message. After a successful send it waits one second and asks the band for
        // its list, so the band column shows what the band actually stored.
        nodeId?.let { id ->
            val message = "{\"list\":${
                accounts.joinToString(",", "[", "]") { it.toJsonString() }
            }}"

            log("📤 同步 ${accounts.size} 个账户到手环...")

            messageApi.sendMessage(id, message.toByteArray())
                .addOnSuccessListener {
                    log("✅ 账户同步成功")
                    Toast.makeText(this, "同步成功", Toast.LENGTH_SHORT).show()
                    handler.postDelayed({
                        requestBandAccounts()
                    }, 1000)
                }
                .addOnFailureListener { e ->
                    log("❌ 账户同步失败: ${e.message}")
                    Toast.makeText(this, "同步失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
        } ?: run {
            log("❌ 设备未连接，无法同步")
            Toast.makeText(this, "设备未连接", Toast.LENGTH_SHORT).show()
        }
    }

    // 日志函数
    fun log(message: String) {
        // Each entry is prefixed with local wall-clock time as HH:mm:ss. A new formatter is built
        // on every call.
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val logEntry = "$timestamp: $message"
        // += on a read-only List builds a new list, so the assignment makes Compose redraw the
        // log. Appending to the current list in place would not redraw it.
        syncLogsState.value += logEntry
        // When the list reaches 101 entries it is cut back to the newest 100, so the oldest entry
        // goes first and the list never stays above 100.
        if (syncLogsState.value.size > 100) {
            syncLogsState.value = syncLogsState.value.takeLast(100)
        }
    }

    // 主页面：账户列表、同步界面、添加菜单、扫码、手动添加及账户详情对话框
    @Composable
    fun MainScreen() {
        // These locals alias the state holders themselves, not their values. Reads of .value
        // inside the lambdas below always see the current value. The file picker registered just
        // below ignores a null Uri, which is the result when the user cancels.
        val accounts = accountsState
        val showSyncScreen = showSyncScreen
        val showAddMenu = showAddMenu
        val showQRScanner = showQRScanner
        val showManualAdd = showManualAdd

        // 文件选择器
        val filePicker = androidx.activity.compose.rememberLauncherForActivityResult(
            contract = androidx.activity.result.contract.ActivityResultContracts.GetContent()
        ) { uri: Uri? ->
            uri?.let { handleFileImport(it) }
        }

        // Children of the Box are drawn in order, so later overlays sit on top: main list, action
        // buttons, sync screen, add menu, scanner, manual-add dialog, then the details dialog.
        Box(modifier = Modifier.fillMaxSize()) {
            // 主界面
            androidx.compose.animation.AnimatedVisibility(
                visible = !showSyncScreen.value,
                enter = androidx.compose.animation.slideInHorizontally(
                    animationSpec = tween(400)
                ) { fullWidth -> -fullWidth } +
                    androidx.compose.animation.fadeIn(animationSpec = tween(300)),
                exit = androidx.compose.animation.slideOutHorizontally(
                    animationSpec = tween(400)
                ) { fullWidth -> -fullWidth } +
                    androidx.compose.animation.fadeOut(animationSpec = tween(300))
            ) {
                // The main column slides out to the left while the sync screen slides in from the
                // right. Both are driven by showSyncScreen, so each switch animates both
                // directions at once.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        .statusBarsPadding()
                ) {
                    TopAppBar(
                        title = { MainScreenTitleTransition(this@MainActivity)() },
                        actions = { MainScreenTopBarActions(accounts, this@MainActivity)(this) },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = MaterialTheme.colorScheme.background
                        )
                    )

                    // The key is only "empty or not". The transition plays when the list becomes
                    // empty or stops being empty. Adding to a list that already has items does not
                    // animate. Both sides render MainScreenContent, so the two briefly appear
                    // together while the transition runs.
                    androidx.compose.animation.AnimatedContent(
                        targetState = accounts.value.isEmpty(),
                        transitionSpec = {
                            if (targetState) {
                                androidx.compose.animation.fadeIn(animationSpec = tween(500)) togetherWith
                                    androidx.compose.animation.fadeOut(animationSpec = tween(300))
                            } else {
                                (androidx.compose.animation.fadeIn(animationSpec = tween(500)) +
                                 androidx.compose.animation.slideInVertically(
                                     initialOffsetY = { it / 3 },
                                     animationSpec = tween(600, easing = androidx.compose.animation.core.EaseOutCubic)
                                 )) togetherWith
                                androidx.compose.animation.fadeOut(animationSpec = tween(300))
                            }
                        },
                        label = "content_animation"
                    ) { isEmpty ->
                        MainScreenContent(this@MainActivity, accounts)(this, isEmpty)
                    }
                }
            }

            // 浮动按钮 - 使用动画，只在主界面显示
            androidx.compose.animation.AnimatedVisibility(
                visible = !showSyncScreen.value,
                modifier = Modifier.align(Alignment.BottomEnd),
                enter = androidx.compose.animation.slideInVertically(
                    animationSpec = androidx.compose.animation.core.spring(
                        dampingRatio = androidx.compose.animation.core.Spring.DampingRatioMediumBouncy
                    ),
                    initialOffsetY = { fullHeight -> fullHeight }
                ) + androidx.compose.animation.fadeIn(),
                exit = androidx.compose.animation.slideOutVertically(
                    animationSpec = tween(200),
                    targetOffsetY = { fullHeight -> fullHeight }
                ) + androidx.compose.animation.fadeOut()
            ) {
                // The sync button both opens the sync screen and starts the band app, which in
                // turn schedules a list request once the app is running.
                FloatingActionButtons(
                    onAddClick = { showAddMenu.value = true },
                    onSyncClick = {
                        showSyncScreen.value = true
                        openWearableApp()  // 自动打开手环端
                    }
                )
            }

            // 同步界面 - 使用动画
            androidx.compose.animation.AnimatedVisibility(
                visible = showSyncScreen.value,
                enter = androidx.compose.animation.slideInHorizontally(
                    animationSpec = tween(400)
                ) { fullWidth -> fullWidth } +
                    androidx.compose.animation.fadeIn(animationSpec = tween(300)),
                exit = androidx.compose.animation.slideOutHorizontally(
                    animationSpec = tween(400)
                ) { fullWidth -> fullWidth } +
                    androidx.compose.animation.fadeOut(animationSpec = tween(300))
            ) {
                // SyncScreen gets the current values, not the holders. It redraws because this
                // composable reads each .value during composition. onSyncToPhone saves each chosen
                // account and then reloads the list once, not once per account.
                SyncScreen(
                    onDismiss = { 
                        this@MainActivity.showSyncScreen.value = false
                    },
                    phoneAccounts = accounts.value,
                    bandAccounts = bandAccountsState.value,
                    connectionStatus = connectionStatusState.value,
                    isConnected = isConnectedState.value,
                    syncLogs = syncLogsState.value,
                    onSyncToBand = { accountsToSync ->
                        syncToWearable(accountsToSync)
                    },
                    onSyncToPhone = { accountsToSync ->
                        accountsToSync.forEach { account ->
                            localAccountManager.addAccount(account)
                        }
                        loadAccounts()
                        log("✅ 同步 ${accountsToSync.size} 个账户到手机")
                        Toast.makeText(this@MainActivity, "同步到手机成功", Toast.LENGTH_SHORT).show()
                    },
                    onOpenWearableApp = {
                        openWearableApp()
                    },
                    onRefreshConnection = {
                        queryConnectedDevices()
                    },
                    onDeleteBandAccount = { account ->
                        deleteBandAccount(account)
                    },
                    onReorderBandAccounts = { reorderedAccounts ->
                        reorderBandAccounts(reorderedAccounts)
                    }
                )
            }

            // 添加菜单 - 使用动画
            androidx.compose.animation.AnimatedVisibility(
                visible = showAddMenu.value,
                enter = androidx.compose.animation.slideInVertically(
                    animationSpec = androidx.compose.animation.core.spring(
                        dampingRatio = androidx.compose.animation.core.Spring.DampingRatioNoBouncy,
                        stiffness = 1500f
                    ),
                    initialOffsetY = { fullHeight -> fullHeight }
                ) + androidx.compose.animation.fadeIn(animationSpec = tween(250)),
                exit = androidx.compose.animation.slideOutVertically(
                    animationSpec = tween(200, easing = androidx.compose.animation.core.EaseInQuart),
                    targetOffsetY = { fullHeight -> fullHeight }
                ) + androidx.compose.animation.fadeOut(animationSpec = tween(150))
            ) {
                // Each menu choice clears showAddMenu before raising the next flag, so at most one
                // of the add-related flags is true and back closes only the view that is showing.
                AddTokenMenu(
                    onDismiss = { showAddMenu.value = false },
                    onQRCodeSelected = {
                        showAddMenu.value = false
                        showQRScanner.value = true
                    },
                    onImportSelected = {
                        showAddMenu.value = false
                        filePicker.launch("text/plain")
                    },
                    onManualAddSelected = {
                        showAddMenu.value = false
                        showManualAdd.value = true
                    }
                )
            }

            // 扫描二维码 - 使用动画
            androidx.compose.animation.AnimatedVisibility(
                visible = showQRScanner.value,
                enter = androidx.compose.animation.fadeIn(animationSpec = tween(300)) +
                    androidx.compose.animation.scaleIn(
                        animationSpec = androidx.compose.animation.core.spring(
                            dampingRatio = androidx.compose.animation.core.Spring.DampingRatioMediumBouncy
                        ),
                        initialScale = 0.8f
                    ),
                exit = androidx.compose.animation.fadeOut(animationSpec = tween(200)) +
                    androidx.compose.animation.scaleOut(targetScale = 0.8f)
            ) {
                // The scanner is hidden before the scanned text is handled, so the result toast
                // appears over the main list.
                QRCodeScanner(
                    onQRCodeScanned = { qrCode ->
                        showQRScanner.value = false
                        handleQRCode(qrCode)
                    },
                    onDismiss = { showQRScanner.value = false }
                )
            }

            // 手动添加对话框 - 使用动画
            androidx.compose.animation.AnimatedVisibility(
                visible = showManualAdd.value,
                enter = androidx.compose.animation.fadeIn() +
                    androidx.compose.animation.scaleIn(
                        animationSpec = androidx.compose.animation.core.spring(
                            dampingRatio = androidx.compose.animation.core.Spring.DampingRatioMediumBouncy
                        ),
                        initialScale = 0.8f
                    ),
                exit = androidx.compose.animation.fadeOut() +
                    androidx.compose.animation.scaleOut(targetScale = 0.8f)
            ) {
                // Adding saves to storage and reloads before the dialog closes, so the new account
                // is already in accountsState when the list reappears.
                ManualAddDialog(
                    onDismiss = { showManualAdd.value = false },
                    onAddAccount = { totpInfo ->
                        localAccountManager.addAccount(totpInfo)
                        loadAccounts()
                        showManualAdd.value = false
                        Toast.makeText(this@MainActivity, "账户添加成功", Toast.LENGTH_SHORT).show()
                    }
                )
            }

            // 账户详细信息对话框 - 使用动画
            androidx.compose.animation.AnimatedVisibility(
                visible = showAccountDetails.value,
                enter = androidx.compose.animation.fadeIn() +
                    androidx.compose.animation.scaleIn(
                        animationSpec = androidx.compose.animation.core.spring(
                            dampingRatio = androidx.compose.animation.core.Spring.DampingRatioMediumBouncy
                        ),
                        initialScale = 0.8f
                    ),
                exit = androidx.compose.animation.fadeOut() +
                    androidx.compose.animation.scaleOut(targetScale = 0.8f)
            ) {
                // Saving updates storage by the originally selected account and then reloads. The
                // dialog keeps showing that account object, which still holds the old name and
                // user.
                selectedAccount.value?.let { account ->
                    AccountDetailsDialog(
                        account = account,
                        onDismiss = { showAccountDetails.value = false },
                        onSave = { newServiceName, newUsername ->
                            // 更新本地存储的账户信息
                            localAccountManager.updateAccount(account, newServiceName, newUsername)
                            loadAccounts() // 重新加载账户列表
                            log("✅ 账户编辑成功: ${account.name} -> $newServiceName")
                            Toast.makeText(this@MainActivity, "账户编辑成功", Toast.LENGTH_SHORT).show()
                        }
                    )
                }
            }
        }
    }

    /**
     * On the first composition isPulsing is false. The LaunchedEffect sets it true right after,
     * which both plays the three staggered enter animations and starts the icon's scaling. Under
     * the infinite reversing spec the scale swings between 1.0 and 1.05, taking 2000 ms each way.
     */
    @Composable
    fun EmptyState() {
        var isPulsing by remember { mutableStateOf(false) }
        
        val pulseAnimation by animateFloatAsState(
            targetValue = if (isPulsing) 1.05f else 1.0f,
            animationSpec = infiniteRepeatable(
                animation = tween(2000, easing = EaseInOutSine),
                repeatMode = RepeatMode.Reverse
            ),
            label = "pulse_scale"
        )
        
        // Start pulsing animation
        LaunchedEffect(Unit) {
            isPulsing = true
        }
        
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            AnimatedVisibility(
                visible = isPulsing,
                enter = slideInVertically(
                    initialOffsetY = { -it },
                    animationSpec = spring(
                        dampingRatio = Spring.DampingRatioMediumBouncy
                    )
                ) + fadeIn(animationSpec = tween(800))
            ) {
                Icon(
                    imageVector = Icons.Default.Key,
                    contentDescription = "Security key",
                    modifier = Modifier
                        .size(80.dp)
                        .scale(pulseAnimation),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            
            Spacer(modifier = Modifier.height(24.dp))
            
            AnimatedVisibility(
                visible = isPulsing,
                enter = slideInVertically(
                    initialOffsetY = { it / 2 },
                    animationSpec = spring(
                        dampingRatio = Spring.DampingRatioMediumBouncy
                    )
                ) + fadeIn(animationSpec = tween(600))
            ) {
                Text(
                    text = stringResource(R.string.no_accounts),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.W600,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            AnimatedVisibility(
                visible = isPulsing,
                enter = slideInVertically(
                    initialOffsetY = { it / 2 },
                    animationSpec = spring(
                        dampingRatio = Spring.DampingRatioLowBouncy
                    )
                ) + fadeIn(animationSpec = tween(800))
            ) {
                Text(
                    text = stringResource(R.string.no_accounts_desc),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }

    /**
     * accountsSaved is a local copy so a drag can reorder rows at once. A new accounts argument
     * replaces it only while dragging is false. onMove moves one item; for [A,B,C] from 0 to 2,
     * removeAt(0) gives A and [B,C], then add(2, A) gives [B,C,A]. onDragEnd hands the final order
     * to onChange once per drag.
     */
    @Composable
    fun AccountsList(
        accounts: List<TOTPInfo>,
        enabled: Boolean = false,
        onChange: (List<TOTPInfo>) -> Unit = {}
    ) {
        var accountsSaved by remember { mutableStateOf(accounts) }
        var updateTOTPInfo by remember { mutableStateOf<TOTPInfo?>(null) }
        var dragging by remember { mutableStateOf(false) }

        LaunchedEffect(accounts) {
            if (!dragging) accountsSaved = accounts
        }

        LaunchedEffect(Unit) {
            dragging = false
        }

        val lazyListState = rememberReorderableLazyListState(
            onMove = { from, to ->
                accountsSaved = accountsSaved.toMutableList().apply {
                    add(to.index, removeAt(from.index))
                }
            },
            onDragEnd = { _, _ -> onChange(accountsSaved) },
        )

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .reorderable(lazyListState),
            state = lazyListState.listState,
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {
            // account.key is the item key, and LazyColumn throws if two items share a key, so two
            // accounts with the same secret cannot be shown together in this list.
            itemsIndexed(accountsSaved, key = { _, account -> account.key}) { _, totpInfo ->
                AccountsListItem(
                    totpInfo = totpInfo,
                    enabled = enabled,
                    reorderableLazyListState = lazyListState,
                    dragging = dragging,
                    activity = this@MainActivity,
                    onEdit = { updateTOTPInfo = totpInfo }
                )
            }
            // The footer is a separate last item, and it is left out while dragging is true.
            item {
                if (!dragging) {
                    AccountsListFooter()
                }
            }
        }
    }

    /**
     * Each press flag drives a spring scale down to 0.95, and the sync flag also turns the icon
     * through 360 degrees. Each flag is set true before the callback runs in a coroutine and false
     * after it.
     */
    @Composable
    fun FloatingActionButtons(
        modifier: Modifier = Modifier,
        onAddClick: () -> Unit,
        onSyncClick: () -> Unit
    ) {
        // 跟踪按钮点击状态
        var isAddButtonPressed by remember { mutableStateOf(false) }
        var isSyncButtonPressed by remember { mutableStateOf(false) }
        val coroutineScope = rememberCoroutineScope()

        // 动画效果
        val addButtonScale by animateFloatAsState(
            targetValue = if (isAddButtonPressed) 0.95f else 1f,
            animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
            label = "add_button_scale"
        )

        val syncButtonScale by animateFloatAsState(
            targetValue = if (isSyncButtonPressed) 0.95f else 1f,
            animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
            label = "sync_button_scale"
        )

        Column(
            modifier = modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.End
        ) {
            // 同步按钮
            FloatingActionButton(
                onClick = {
                    isSyncButtonPressed = true
                    coroutineScope.launch {
                        onSyncClick()
                        isSyncButtonPressed = false
                    }
                },
                modifier = Modifier
                    .graphicsLayer(
                        scaleX = syncButtonScale,
                        scaleY = syncButtonScale
                    )
                    .animateContentSize(),
                shape = CircleShape,
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp)
            ) {
                val rotation by animateFloatAsState(
                    targetValue = if (isSyncButtonPressed) 360f else 0f,
                    label = "sync_rotation"
                )
                Icon(
                    Icons.Default.Refresh,
                    contentDescription = "同步",
                    modifier = Modifier.graphicsLayer(rotationZ = rotation)
                )
            }

            // 添加按钮
            FloatingActionButton(
                onClick = {
                    isAddButtonPressed = true
                    coroutineScope.launch {
                        onAddClick()
                        isAddButtonPressed = false
                    }
                },
                modifier = Modifier
                    .graphicsLayer(
                        scaleX = addButtonScale,
                        scaleY = addButtonScale
                    )
                    .animateContentSize(),
                shape = CircleShape,
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp)
            ) {
                Icon(
                    Icons.Default.Add,
                    contentDescription = "添加"
                )
            }
        }
    }

    /**
     * Reads the whole chosen file as text and gets candidate strings from extractOtpAuthUris. Each
     * candidate is tried as a JSON account first and as an otpauth URI second. Duplicates within
     * this import (same name and key) are skipped, and one bad candidate is only logged. A null
     * input stream skips the read, so the "no valid accounts" toast follows.
     */
    private fun handleFileImport(uri: Uri) {
        val importedAccounts = mutableListOf<TOTPInfo>()

        try {
            log("📁 开始解析导入文件...")
            contentResolver.openInputStream(uri)?.use { inputStream ->
                BufferedReader(InputStreamReader(inputStream)).use { reader ->
                    val content = reader.readText()

                    log("📄 文件内容长度: ${content.length} 字符")

                    val otpAuthUris = extractOtpAuthUris(content)
                    log("🔍 找到 ${otpAuthUris.size} 个潜在的TOTP URI")

                    otpAuthUris.forEachIndexed { index, uriString ->
                        try {
                            log("🔄 处理第 ${index + 1} 个URI...")
                            log("📝 URI内容: ${uriString.take(100)}...")

                            // 优先尝试Steam JSON格式解析
                            val steamAccount = parseSteamJson(uriString)
                            if (steamAccount != null) {
                                log("🎮 识别为Steam账户")
                                // 检查是否已存在相同的账户
                                val existingAccount = importedAccounts.find {
                                    it.name == steamAccount.name && it.key == steamAccount.key
                                }
                                if (existingAccount == null) {
                                    importedAccounts.add(steamAccount)
                                    log("✅ 成功添加Steam账户: ${steamAccount.name}")
                                } else {
                                    log("⚠️ Steam账户已存在，跳过: ${steamAccount.name}")
                                }
                            } else {
                                // 尝试标准otpauth格式解析
                                val otpAccount = parseOtpAuthUrl(uriString)
                                if (otpAccount != null) {
                                    log("🔐 识别为TOTP账户")
                                    // 检查是否已存在相同的账户
                                    val existingAccount = importedAccounts.find {
                                        it.name == otpAccount.name && it.key == otpAccount.key
                                    }
                                    if (existingAccount == null) {
                                        importedAccounts.add(otpAccount)
                                        log("✅ 成功添加TOTP账户: ${otpAccount.name}")
                                    } else {
                                        log("⚠️ TOTP账户已存在，跳过: ${otpAccount.name}")
                                    }
                                } else {
                                    log("❌ 无法解析URI: ${uriString.take(50)}...")
                                }
                            }
                        } catch (e: Exception) {
                            log("❌ 解析第 ${index + 1} 个URI时出错: ${e.message}")
                            // 继续处理其他URI，不因为单个错误中断整个导入
                        }
                    }
                }
            }

            log("📊 解析完成，共找到 ${importedAccounts.size} 个有效账户")

            // Accounts are saved one by one. A failing save is logged and counted out, so the
            // toast reports how many were saved, which may be fewer than were parsed. The list is
            // reloaded once after all saves.
            if (importedAccounts.isNotEmpty()) {
                // 保存到本地存储，添加错误处理
                try {
                    log("💾 开始保存账户到本地...")
                    var successCount = 0
                    importedAccounts.forEach { account ->
                        try {
                            localAccountManager.addAccount(account)
                            successCount++
                            log("✅ 账户保存成功: ${account.name} ($successCount/${importedAccounts.size})")
                        } catch (e: Exception) {
                            log("❌ 账户保存失败: ${account.name} - ${e.message}")
                            // 继续保存其他账户
                        }
                    }

                    // 重新加载显示
                    log("🔄 重新加载账户列表...")
                    loadAccounts()

                    log("📊 导入完成: 成功保存 $successCount/${importedAccounts.size} 个账户")
                    Toast.makeText(this, "成功导入 $successCount 个账户", Toast.LENGTH_SHORT).show()

                } catch (e: Exception) {
                    log("❌ 保存账户时发生错误: ${e.message}")
                    Toast.makeText(this, "保存账户时发生错误: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } else {
                log("❌ 文件中未找到有效的TOTP账户")
                Toast.makeText(this, "文件中未找到有效的TOTP账户", Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            log("❌ 文件导入失败: ${e.message}")
            log("📍 错误堆栈: ${e.stackTraceToString()}")
            Toast.makeText(this, "文件导入失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * mutableSetOf keeps insertion order and drops exact duplicates. The same URI found by several
     * of the patterns below is therefore kept once, as long as cleaning turns the matches into
     * identical strings.
     */
    private fun extractOtpAuthUris(content: String): List<String> {
        val uris = mutableSetOf<String>() // 使用Set避免重复

        try {
            log("🔍 开始智能URI提取...")

            // 1. 首先检查是否是Steam JSON格式
            val trimmedContent = content.trim()
            // A file whose trimmed text is one JSON object with shared_secret and account_name is
            // returned as that raw JSON alone, and no URI search runs. parseSteamJson then handles
            // it. Any other JSON falls through to the URI patterns below.
            if (trimmedContent.startsWith("{") && trimmedContent.endsWith("}")) {
                try {
                    log("📄 检测到JSON格式，验证是否为Steam JSON...")
                    val jsonObject = JSONObject(trimmedContent)
                    if (jsonObject.has("shared_secret") && jsonObject.has("account_name")) {
                        uris.add(trimmedContent)
                        log("🎮 识别为完整Steam JSON格式，跳过其他URI提取方式")
                        return uris.toList() // 只返回Steam JSON，避免误识别其他URI
                    } else {
                        log("⚠️ JSON格式但非Steam格式，继续其他提取方式")
                    }
                } catch (e: Exception) {
                    log("⚠️ JSON解析失败，尝试其他格式: ${e.message}")
                }
            }

            // 2. 只有在不是Steam JSON的情况下，才查找标准的 otpauth:// URI
            log("🔗 开始提取标准otpauth URI...")
            val otpAuthPattern = Regex("otpauth://totp/[^\\s\\n\\r\"'{}\\[\\]]+", RegexOption.IGNORE_CASE)
            otpAuthPattern.findAll(content).forEach { match ->
                val uri = match.value
                val cleanedUri = cleanAndDecodeUri(uri)
                if (cleanedUri.isNotEmpty() && isValidOtpAuthUri(cleanedUri)) {
                    uris.add(cleanedUri)
                    log("🔗 直接找到URI: ${cleanedUri.take(50)}...")
                }
            }

            // 3. 查找JSON格式中的 uri 字段
            val jsonUriPattern = Regex("\"uri\"\\s*:\\s*\"([^\"]+)\"", RegexOption.IGNORE_CASE)
            jsonUriPattern.findAll(content).forEach { match ->
                val uri = match.groupValues[1]
                val cleanedUri = cleanAndDecodeUri(uri)
                if (cleanedUri.startsWith("otpauth://totp/", ignoreCase = true) && isValidOtpAuthUri(cleanedUri)) {
                    uris.add(cleanedUri)
                    log("🔗 JSON中找到URI: ${cleanedUri.take(50)}...")
                }
            }

            // 4. 查找引号包围的URI
            val quotedUriPattern = Regex("[\"']otpauth://totp/[^\"']+[\"']", RegexOption.IGNORE_CASE)
            quotedUriPattern.findAll(content).forEach { match ->
                val uri = match.value.trim('"', '\'')
                val cleanedUri = cleanAndDecodeUri(uri)
                if (cleanedUri.isNotEmpty() && isValidOtpAuthUri(cleanedUri)) {
                    uris.add(cleanedUri)
                    log("🔗 引号中找到URI: ${cleanedUri.take(50)}...")
                }
            }

        } catch (e: Exception) {
            log("❌ 提取URI时出错: ${e.message}")
        }

        log("🔍 URI提取完成，总共找到 ${uris.size} 个不重复的有效URI")
        return uris.toList()
    }

    // 验证URI是否为有效的otpauth格式
    private fun isValidOtpAuthUri(uri: String): Boolean {
        return try {
            val parsedUri = Uri.parse(uri)
            parsedUri.scheme?.equals("otpauth", ignoreCase = true) == true &&
            parsedUri.host?.equals("totp", ignoreCase = true) == true &&
            parsedUri.getQueryParameter("secret")?.isNotEmpty() == true
        } catch (e: Exception) {
            false
        }
    }

    // 清理和解码URI
    private fun cleanAndDecodeUri(rawUri: String): String {
        return try {
            // URL解码和字符替换
            rawUri.trim()
                .replace("\\u0026", "&")
                .replace("\\u003D", "=")
                .replace("\\u003F", "?")
                .replace("\\u0023", "#")
                .replace("\\u002F", "/")
                .replace("\\u003A", ":")
                .let { java.net.URLDecoder.decode(it, "UTF-8") }
                .removePrefix("\"")
                .removeSuffix("\"")
                .removePrefix("'")
                .removeSuffix("'")
                .let { if (it.startsWith("otpauth://", ignoreCase = true)) it else "" }
        } catch (e: Exception) {
            log("⚠️ URI解码失败: ${e.message}")
            // When decoding throws, for example on a malformed % sequence, the untrimmed input
            // comes back and isValidOtpAuthUri decides whether to keep it.
            rawUri // 返回原始URI，让后续验证来处理
        }
    }

    /**
     * 解析Steam JSON数据
     */
    private fun parseSteamJson(jsonString: String): TOTPInfo? {
        // Candidates that are not wrapped in braces, which includes every otpauth URI, return null
        // at once, so handleFileImport falls back to parseOtpAuthUrl. Any JSON or lookup error is
        // logged and also yields null.
        try {
            log("🎮 开始解析Steam JSON...")

            // 尝试解析JSON
            if (jsonString.startsWith("{") && jsonString.endsWith("}")) {
                log("📄 尝试解析JSON对象...")
                val json = JSONObject(jsonString)
                log("✅ JSON解析成功")

                // 检查Steam特有的字段
                val hasSharedSecret = json.has("shared_secret")
                val hasAccountName = json.has("account_name")

                // The secret is taken first from the "uri" field's secret parameter, and a
                // "service:user" path there replaces the default service name and the
                // account_name. For example, path "Example:alice" gives service "Example" and user
                // "alice".
                if (hasSharedSecret && hasAccountName) {
                    // 提取基本信息
                    var accountName = json.getString("account_name")
                    log("📝 账户名: $accountName")

                    var secret: String? = null
                    var serviceName: String = "Steam"

                    // 检查是否有URI字段（优先使用）
                    if (json.has("uri")) {
                        log("🔗 找到URI字段，从中提取secret...")
                        val uri = json.getString("uri")
                        // 只记录查询参数之前的部分，避免把secret写入日志
                        log("📝 URI内容: ${uri.substringBefore('?')}")

                        // 解析URI格式: otpauth://totp/Steam:<账户名>?secret=ABCDEFGHABCDEFGHABCDEFGH&issuer=Steam&algorithm=SHA1&digits=5&period=30
                        try {
                            val uriObj = Uri.parse(uri)
                            secret = uriObj.getQueryParameter("secret")

                            if (!secret.isNullOrEmpty()) {
                                log("🔑 从URI提取到secret")
                            }

                            // 尝试从URI解析服务名和用户名
                            val path = uriObj.path?.removePrefix("/")
                            if (path != null && path.contains(":")) {
                                val parts = path.split(":", limit = 2)
                                serviceName = parts[0].trim()
                                accountName = parts[1].trim()
                                log("📝 从URI解析到服务名: $serviceName, 用户名: $accountName")
                            }
                        } catch (e: Exception) {
                            log("⚠️ URI解析失败: ${e.message}")
                        }
                    }

                    // 如果URI中没有找到secret，尝试使用shared_secret
                    if (secret.isNullOrEmpty()) {
                        log("⚠️ URI中未找到secret，尝试使用shared_secret作为后备")
                        // Reached when the URI gave no secret. A shared_secret containing '+', '/'
                        // or '=' makes the whole entry return null, and any other value is used as
                        // the key unchanged.
                        val sharedSecret = json.getString("shared_secret")

                        // 检查是否是Base64格式（Steam通常使用Base32的secret）
                        if (sharedSecret.contains("+") || sharedSecret.contains("/") || sharedSecret.contains("=")) {
                            log("🔐 shared_secret似乎是Base64格式，但Steam通常使用Base32 secret")
                            return null
                        } else {
                            secret = sharedSecret
                            log("🔑 使用shared_secret作为secret")
                        }
                    }

                    // 如果有有效的secret，创建TOTPInfo
                    if (!secret.isNullOrBlank()) {
                        // The account gets fixed settings: SHA1, 5 digits, a 30-second period and
                        // a type value that differs from the "totp" used for other accounts.
                        log("📝 最终解析结果: 服务=$serviceName, 用户=$accountName, secret长度=${secret.length}")

                        // Steam Guard 默认配置
                        val info = TOTPInfo(
                            name = serviceName,
                            usr = accountName,
                            key = secret,
                            algorithm = "SHA1",  // Steam使用SHA1
                            digits = 5,          // Steam使用5位验证码
                            period = 30,         // 标准30秒
                            type = "steam"       // 类型标记为steam
                        )

                        log("✅ Steam账户创建成功")
                        return info
                    } else {
                        log("❌ 未找到有效的secret，无法创建Steam账户")
                        return null
                    }
                } else {
                    log("⚠️ 缺少Steam必需字段 (shared_secret 或 account_name)，跳过")
                    return null
                }
            } else {
                log("⚠️ 不是JSON格式，跳过Steam解析")
                return null
            }
        } catch (e: Exception) {
            log("❌ 解析Steam JSON失败: ${e.message}")
            log("📍 Steam JSON解析错误堆栈: ${e.stackTraceToString()}")
            return null
        }
    }

    /**
     * 处理二维码
     */
    private fun handleQRCode(qrCode: String) {
        // QR text goes only through parseOtpAuthUrl, so a scanned JSON payload is reported as an
        // invalid code and not tried as a JSON account.
        try {
            val info = parseOtpAuthUrl(qrCode)
            if (info != null) {
                localAccountManager.addAccount(info)
                loadAccounts()
                log("✅ 扫码添加账户: ${info.name}")
                Toast.makeText(this, "账户添加成功", Toast.LENGTH_SHORT).show()
            } else {
                log("❌ 无效的二维码")
                Toast.makeText(this, "无效的二维码", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            log("❌ 解析二维码失败: ${e.message}")
            Toast.makeText(this, "解析二维码失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 解析OTP认证URL - 支持issuer参数
     */
    private fun parseOtpAuthUrl(url: String): TOTPInfo? {
        // The prefix test ignores case. Only an absent secret parameter returns null; an empty one
        // is still accepted. Uri.path is already decoded, so an escaped colon counts as the
        // service and user separator.
        if (!url.startsWith("otpauth://totp/", true)) return null

        return try {
            val uri = Uri.parse(url)
            val pathPart = uri.path?.removePrefix("/") ?: return null  // "服务名:用户名" 或 "用户名"

            // 1. 提取 secret
            val secret = uri.getQueryParameter("secret") ?: return null

            // 2. 提取 issuer 参数
            val issuerParam = uri.getQueryParameter("issuer")?.trim()

            // 3. 调试日志
            log("🔍 解析URI: path=$pathPart, issuer=$issuerParam")

            // 4. 解析服务名和用户名
            var (serviceName, accountName) = if (pathPart.contains(":")) {
                val parts = pathPart.split(":", limit = 2)
                val service = parts[0].trim()
                val user = if (parts.size > 1) parts[1].trim() else ""

                // 如果 issuer 参数提供了服务名，使用它而不是 path 中的服务名
                val finalService = if (!issuerParam.isNullOrEmpty()) issuerParam else service
                Pair(finalService, user)
            } else {
                // 如果没有冒号，使用 issuer 作为服务名
                if (!issuerParam.isNullOrEmpty()) {
                    Pair(issuerParam, pathPart.trim())
                } else {
                    Pair(pathPart.trim(), "")
                }
            }

            // 5. 清理 accountName
            if (serviceName.equals(accountName, true) || accountName.isEmpty()) {
                accountName = ""
            }

            // 6. 确保 serviceName 不为空
            if (serviceName.isEmpty()) {
                serviceName = "Unknown Service"
            }

            // 从URI获取参数值
            val algorithm = uri.getQueryParameter("algorithm") ?: "SHA1"
            val digits = uri.getQueryParameter("digits")?.toIntOrNull() ?: 6
            val period = uri.getQueryParameter("period")?.toIntOrNull() ?: 30

            log("📝 解析结果: 服务=$serviceName, 用户=$accountName, 算法=$algorithm, 位数=$digits")

            // The type is chosen by comparing the service name, ignoring case, with one fixed
            // name. A match gets the same type tag that parseSteamJson sets, but here the digits
            // stay whatever the URI gave.
            TOTPInfo(
                name = serviceName,
                usr = accountName,
                key = secret,
                algorithm = algorithm,
                digits = digits,
                period = period,
                type = if (serviceName.equals("Steam", true)) "steam" else "totp"
            )
        } catch (e: Exception) {
            log("❌ 解析TOTP URL失败: ${e.message}")
            null
        }
    }
}
