package cn.tormera.band.TOTPauthenticator

import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.tormera.band.TOTPauthenticator.components.AddTokenMenu
import cn.tormera.band.TOTPauthenticator.components.AccountDetailsDialog
import cn.tormera.band.TOTPauthenticator.components.ManualAddDialog
import cn.tormera.band.TOTPauthenticator.components.SyncScreen
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import cn.tormera.band.TOTPauthenticator.scanner.QRCodeScanner
import cn.tormera.band.TOTPauthenticator.utils.LocalAccountManager

/**
 * Compose state lives in fields so that non-composable methods such as loadAccounts and the sync
 * callbacks can change what the screen shows. Every lateinit field must be assigned before
 * MainScreen is first composed, or reading it throws UninitializedPropertyAccessException.
 */
class MainActivity : ComponentActivity() {

    /**
     * Must be set before any add, sync-to-phone or edit callback runs, because those callbacks
     * write through it straight away.
     */
    lateinit var localAccountManager: LocalAccountManager

    /**
     * Recomposition follows assignment of a new list, not changes inside the list. Changing the
     * contents of the current list in place would not redraw the screen.
     */
    var accountsState = mutableStateOf<List<TOTPInfo>>(emptyList())
    /**
     * Stays empty until something assigns the band's accounts, so SyncScreen may first show an
     * empty band list.
     */
    private var bandAccountsState = mutableStateOf<List<TOTPInfo>>(emptyList()) // 手环账户状态
    private lateinit var showSyncScreen: MutableState<Boolean>
    private lateinit var showAddMenu: MutableState<Boolean>
    private lateinit var showQRScanner: MutableState<Boolean>
    private lateinit var showManualAdd: MutableState<Boolean>
    private lateinit var connectionStatusState: MutableState<String>
    private lateinit var isConnectedState: MutableState<Boolean>
    private lateinit var syncLogsState: MutableState<List<String>>
    /**
     * showAccountDetails can be true while selectedAccount is null. In that case the details
     * overlay has no content.
     */
    lateinit var showAccountDetails: MutableState<Boolean>
    lateinit var selectedAccount: MutableState<TOTPInfo?>

    // 主页面：账户列表、同步界面、添加菜单、扫码、手动添加及账户详情对话框
    @Composable
    fun MainScreen() {
        // These locals point to the same MutableState objects as the fields. Reading .value inside
        // composition is what makes the screen update when they change.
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

        // Box draws its children in the order they are declared, so each later overlay sits above
        // the ones before it: list, buttons, sync screen, menu, scanner, manual add, details. The
        // main screen slides out to the left (-fullWidth) while the sync screen slides in from the
        // right (fullWidth), so together they look like one page turn.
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
                // statusBarsPadding keeps the top bar below the system status bar.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        .statusBarsPadding()
                ) {
                    // The title and actions get the activity itself, so they can reach its state
                    // and methods.
                    TopAppBar(
                        title = { TopBarTitle(this@MainActivity) },
                        actions = { TopBarActions(accounts, this@MainActivity) },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = MaterialTheme.colorScheme.background
                        )
                    )

                    // The key is only "empty or not". The transition plays when the list becomes
                    // empty or stops being empty. Adding to a list that already has items does not
                    // animate. Both sides render AccountsContent, so the two briefly appear
                    // together while the transition runs.
                    androidx.compose.animation.AnimatedContent(
                        targetState = accounts.value.isEmpty(),
                        transitionSpec = {
                            if (targetState) {
                                // The list became empty, so the new content only fades in.
                                androidx.compose.animation.fadeIn(animationSpec = tween(500)) togetherWith
                                    androidx.compose.animation.fadeOut(animationSpec = tween(300))
                            } else {
                                (androidx.compose.animation.fadeIn(animationSpec = tween(500)) +
                                 androidx.compose.animation.slideInVertically(
                                     initialOffsetY = { it / 3 },
                                     animationSpec = tween(600, easing = androidx.compose.animation.core.EaseOutCubic)
                                 )) togetherWith
                                // The first account appeared, so the list also rises in from a
                                // third of its height. For example, content 900 px tall starts 300
                                // px lower.
                                androidx.compose.animation.fadeOut(animationSpec = tween(300))
                            }
                        },
                        label = "content_animation"
                    ) { isEmpty ->
                        AccountsContent(this@MainActivity, accounts)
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
                // One tap on sync both shows the sync screen and opens the wearable app. The
                // buttons hide together with the main screen.
                FloatingActionButtons(
                    onAdd = { showAddMenu.value = true },
                    onSync = {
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
                // The local showSyncScreen shadows the field, so onDismiss names the field
                // directly. Both refer to the same state object. onSyncToPhone adds every account
                // first and reloads the list only once, after the loop.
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
                // Each option closes the menu before opening the next overlay, so the two never
                // show at once. The picker is filtered to text/plain. A cancelled pick returns a
                // null Uri, which is ignored.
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
                // The scanner is hidden before the code is handled, so whatever handleQRCode shows
                // appears without the scanner covering it.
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
                // The dialog closes only after an account has been added. Dismissing it adds
                // nothing.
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
                // The log line uses account.name from the object captured before the update, so it
                // records the old name next to the new service name.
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

}
