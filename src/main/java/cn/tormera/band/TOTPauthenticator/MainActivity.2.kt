package cn.tormera.band.TOTPauthenticator

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import cn.tormera.band.TOTPauthenticator.utils.LocalAccountManager
import com.xiaomi.xms.wearable.message.MessageApi
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener
import com.xiaomi.xms.wearable.node.NodeApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : ComponentActivity() {

    private lateinit var nodeApi: NodeApi
    private lateinit var messageApi: MessageApi
    lateinit var localAccountManager: LocalAccountManager

    private var nodeId: String? = null
    /**
     * This tracks whether messageListener is currently registered for nodeId.
     */
    private var isListenerRegistered = false

    // 使用Handler处理UI更新
    private val handler = Handler(Looper.getMainLooper())

    // Compose状态
    var accountsState = mutableStateOf<List<TOTPInfo>>(emptyList())
    private var bandAccountsState = mutableStateOf<List<TOTPInfo>>(emptyList())
    private lateinit var syncLogsState: MutableState<List<String>>

    // 消息监听器 - 处理手环返回的数据
    private val messageListener = OnMessageReceivedListener { _, message ->
        val data = String(message)
        // Only the first 50 characters are logged here. The full payload is logged only when
        // parsing fails.
        log("📨 收到手环数据: ${data.take(50)}...")

        try {
            // Branch order matters: the prefix checks run first, and the substring checks in the
            // else branch run only when no prefix matched. A decode failure in any branch is
            // caught by the outer catch, which logs the whole payload.
            when {
                data.startsWith("{\"list\":") -> {
                    log("📋 解析账户列表（新格式）")
                    val wrapper = json.decodeFromString<AccountListWrapper>(data)
                    if (wrapper.list.isNotEmpty()) {
                        bandAccountsState.value = wrapper.list
                        log("✅ 更新手环账户列表: ${wrapper.list.size} 个账户")
                    } else {
                        // An empty list from the band clears the shown accounts instead of keeping
                        // the old ones.
                        bandAccountsState.value = emptyList()
                        log("📭 手环账户列表为空")
                    }
                }

                data.startsWith("{\"accounts\":") -> {
                    log("📋 解析账户列表（旧格式）")
                    val wrapper = json.decodeFromString<AccountListWrapper>(data)
                    if (wrapper.list.isNotEmpty()) {
                        bandAccountsState.value = wrapper.list
                        log("✅ 更新手环账户列表: ${wrapper.list.size} 个账户")
                    } else {
                        bandAccountsState.value = emptyList()
                        log("📭 手环账户列表为空")
                    }
                }
                data.startsWith("[") -> {
                    log("📋 解析账户列表数组")
                    val accounts = json.decodeFromString<List<TOTPInfo>>(data)
                    if (accounts.isNotEmpty()) {
                        bandAccountsState.value = accounts
                        log("✅ 更新手环账户列表: ${accounts.size} 个账户")
                    } else {
                        bandAccountsState.value = emptyList()
                        log("📭 手环账户列表为空")
                    }
                }
                data.startsWith("{\"account\":") -> {
                    log("📋 解析单个账户")
                    val wrapper = json.decodeFromString<AccountWrapper>(data)
                    bandAccountsState.value = listOf(wrapper.account)
                    log("✅ 更新手环账户: ${wrapper.account.name}")
                }
                data.startsWith("{\"accountName\":") -> {
                    log("📋 解析Uri格式账户")
                    try {
                        // A failure here is caught inside this branch, so it logs only the message
                        // and not the full payload.
                        val account = TOTPInfo.fromUri(data)
                        bandAccountsState.value = listOf(account)
                        log("✅ 从Uri解析账户成功")
                    } catch (e: Exception) {
                        log("⚠️ Uri格式解析失败: ${e.message}")
                    }
                }
                else -> {
                    // 可能是简单响应
                    when {
                        data.contains("deleteSuccess") -> {
                            log("✅ 手环账户删除成功")
                            // After a delete is confirmed, the list is fetched again because the
                            // band does not send back the updated list with this reply.
                            requestBandAccounts()
                        }
                        data.contains("resyncCompleted") -> {
                            log("✅ 手环账户重排序成功")
                            // 重排序完成后，延迟刷新
                            handler.postDelayed({
                                requestBandAccounts()
                            }, 500)
                        }
                        data.contains("calculationFailed") -> {
                            log("❌ 手环TOTP计算失败")
                        }
                        else -> {
                            log("ℹ️ 未识别的消息类型: ${data.take(100)}")
                            // 尝试直接解析
                            try {
                                // A parse failure here is silently ignored, so the shown list
                                // stays unchanged.
                                val accounts = json.decodeFromString<List<TOTPInfo>>(data)
                                bandAccountsState.value = accounts
                                log("✅ 直接解析账户列表: ${accounts.size} 个账户")
                            } catch (_: Exception) {
                                // 忽略解析错误
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            log("❌ 数据解析错误: ${e.message}")
            log("📍 数据内容: $data")
        }
    }

    // 设置消息监听器
    private fun setupMessageListener() {
        // If nodeId is null, nothing is registered and nothing is logged.
        nodeId?.let { id ->
            if (isListenerRegistered) {
                // Only one node id is kept, so the listener removed here is the one registered
                // under that same id.
                messageApi.removeListener(nodeId!!)
                log("🔄 已移除旧的消息监听器")
                isListenerRegistered = false
            }

            messageApi.addListener(id, messageListener)
                .addOnSuccessListener {
                    log("✅ 消息监听器已注册")
                    // The flag is set only after registration succeeds. The account request waits
                    // 2000 ms so it goes out after the listener is in place to receive the reply.
                    isListenerRegistered = true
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
                                // Even if the launch fails, the list is still requested right
                                // away. After a successful launch, the request waits 3000 ms.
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
        // syncLogsState is lateinit, so it must be assigned before the first call to log,
        // including calls made from message callbacks.
        val timestamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val logEntry = "$timestamp: $message"
        // Appending and then trimming keeps at most 100 entries. For example, the 101st entry
        // makes the list 101 long, and takeLast(100) drops the oldest one.
        syncLogsState.value += logEntry
        if (syncLogsState.value.size > 100) {
            syncLogsState.value = syncLogsState.value.takeLast(100)
        }
    }
}
