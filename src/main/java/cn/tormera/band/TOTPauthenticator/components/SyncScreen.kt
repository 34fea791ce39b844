package cn.tormera.band.TOTPauthenticator.components

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import cn.tormera.band.TOTPauthenticator.sync.SyncAccount
import cn.tormera.band.TOTPauthenticator.sync.SyncStatus
import org.burnoutcrew.reorderable.ReorderableLazyListState
import org.burnoutcrew.reorderable.rememberReorderableLazyListState
import org.burnoutcrew.reorderable.reorderable

/**
 * The band's accounts in the band's order, each synced or band-only, then the phone-only
 * accounts. The top bar switches to reorder mode, the sort settings and the log; back closes
 * those before the screen.
 */
@Composable
fun SyncScreen(
    onDismiss: () -> Unit,
    phoneAccounts: List<TOTPInfo>,
    bandAccounts: List<TOTPInfo>,
    connectionStatus: String,
    isConnected: Boolean,
    syncLogs: List<String>,
    onSyncToBand: (List<TOTPInfo>) -> Unit,
    onSyncToPhone: (List<TOTPInfo>) -> Unit,
    onOpenWearableApp: () -> Unit,
    onRefreshConnection: () -> Unit,
    onDeleteBandAccount: (TOTPInfo) -> Unit,
    onReorderBandAccounts: (List<TOTPInfo>) -> Unit
) {
    val isReorderMode = remember { mutableStateOf(false) }
    val showSortDialog = remember { mutableStateOf(false) }
    val showLogs = remember { mutableStateOf(false) }

    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    DisposableEffect(backDispatcher) {
        val callback = SyncScreenBackCallback(onDismiss, showSortDialog, showLogs, isReorderMode)
        backDispatcher?.addCallback(callback)
        BackCallbackDisposable(callback)
    }

    // Accounts are matched by service name and key, as SyncManager.getMergedAccounts does.
    val phoneIds = phoneAccounts.map { it.name to it.key }.toSet()
    val bandIds = bandAccounts.map { it.name to it.key }.toSet()
    val bandList = bandAccounts.map {
        SyncAccount(it, if ((it.name to it.key) in phoneIds) SyncStatus.SYNCED else SyncStatus.WATCH_ONLY)
    }
    val phoneOnly = phoneAccounts.filter { (it.name to it.key) !in bandIds }.map { SyncAccount(it, SyncStatus.PHONE_ONLY) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
    ) {
        TopAppBar(
            title = { Text(if (showLogs.value) "同步日志" else "手环同步") },
            navigationIcon = { IconButton(onClick = onDismiss, content = ComposableSingletonsSyncScreenKt.closeIcon) },
            actions = {
                SyncScreenTopBarActions(bandAccounts, isConnected, onOpenWearableApp, isReorderMode, showSortDialog, showLogs)(this)
            }
        )

        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            shape = MaterialTheme.shapes.medium,
            color = if (isConnected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.errorContainer
        ) {
            Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(connectionStatus, modifier = Modifier.weight(1f).padding(vertical = 12.dp))
                if (!isConnected) {
                    IconButton(onClick = onRefreshConnection, content = ComposableSingletonsSyncScreenKt.reconnectIcon)
                }
            }
        }

        when {
            showLogs.value -> LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
                items(syncLogs.size, contentType = LogsViewContentTypeLookup(LogsViewNullKey, syncLogs)) {
                    LogsViewItemContent(syncLogs)(this, it)
                }
            }
            isReorderMode.value -> ReorderableBandAccounts(bandAccounts, onReorderBandAccounts)
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item { BandAccountsHeaderItem(bandList)(this) }
                items(
                    bandList.size,
                    key = ItemKeyAt({ "band_${it.account.name}_${it.account.key}" }, bandList),
                    contentType = ContentTypeAt(DefaultContentType, bandList)
                ) { SyncAccountItemContent(bandList, onSyncToBand, onSyncToPhone, onDeleteBandAccount)(this, it) }
                if (bandList.isNotEmpty()) {
                    item {
                        Button(
                            onClick = { onSyncToPhone(bandAccounts) },
                            modifier = Modifier.fillMaxWidth(),
                            content = ComposableSingletonsSyncScreenKt.syncAllToPhoneLabel
                        )
                    }
                }
                item { PhoneOnlyAccountsHeaderItem(phoneOnly)(this) }
                items(
                    phoneOnly.size,
                    key = ItemKeyAtAlt({ "phone_${it.account.name}_${it.account.key}" }, phoneOnly),
                    contentType = ContentTypeAtAlt(DefaultContentType, phoneOnly)
                ) {
                    SyncAccountCard(
                        syncAccount = phoneOnly[it],
                        onSyncToWatch = PhoneSyncToWatchAction(onSyncToBand, phoneOnly[it]),
                        onSyncToPhone = PhoneSyncToPhoneAction(onSyncToPhone, phoneOnly[it]),
                        onDeleteFromBand = null,
                        isBandList = false
                    )
                }
            }
        }
    }

    if (showSortDialog.value) {
        AlertDialog(
            onDismissRequest = { showSortDialog.value = false },
            title = { Text("排序设置") },
            text = { Text("手环账户按手环上的顺序显示。点击重排序按钮，长按拖动手柄即可调整手环上的顺序。") },
            confirmButton = { TextButton(onClick = { showSortDialog.value = false }, content = ComposableSingletonsSyncScreenKt.gotItLabel) }
        )
    }
}

// The band list in reorder mode: rows move by long-pressing their handle, and the new order goes
// to onReorderBandAccounts when the drag ends.
@Composable
private fun ReorderableBandAccounts(bandAccounts: List<TOTPInfo>, onReorderBandAccounts: (List<TOTPInfo>) -> Unit) {
    var ordered by remember { mutableStateOf(bandAccounts) }
    LaunchedEffect(bandAccounts) { ordered = bandAccounts }
    val state = rememberReorderableLazyListState(
        onMove = { from, to -> ordered = ordered.toMutableList().apply { add(to.index, removeAt(from.index)) } },
        onDragEnd = { _, _ -> onReorderBandAccounts(ordered) }
    )
    LazyColumn(
        modifier = Modifier.fillMaxSize().reorderable(state),
        state = state.listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(
            ordered.size,
            key = ReorderableBandAccountKeyFunction({ _, info -> info.key }, ordered),
            contentType = ReorderableBandAccountContentTypeFunction(ordered)
        ) { ReorderableBandAccountItemContent(ordered, state)(this, it) }
    }
}

internal fun reorderableBandAccountCardBody(
    state: ReorderableLazyListState,
    info: TOTPInfo
): @Composable ColumnScope.() -> Unit = { ReorderableAccountCardContent(state, info)(this) }

@Composable
fun AccountGroupHeader(title: String, subtitle: String, icon: ImageVector, color: Color, count: Int) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = color)
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = color, fontWeight = FontWeight.SemiBold)
            Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text("$count", color = color, fontWeight = FontWeight.Bold)
    }
}

/**
 * One account of the sync screen with its status. A band account that the phone lacks can be
 * copied to the phone, and a band account can be deleted from the band; a phone-only account can
 * be sent to the band.
 */
@Composable
fun SyncAccountCard(
    syncAccount: SyncAccount,
    onSyncToWatch: () -> Unit,
    onSyncToPhone: () -> Unit,
    onDeleteFromBand: (() -> Unit)?,
    isBandList: Boolean
) {
    val account = syncAccount.account
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            ServiceIcon(account.name)
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(account.name, fontWeight = FontWeight.Medium)
                if (account.usr.isNotEmpty()) {
                    Text(account.usr, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Text(
                    text = when (syncAccount.status) {
                        SyncStatus.SYNCED -> "已同步"
                        SyncStatus.WATCH_ONLY -> "仅手环"
                        SyncStatus.PHONE_ONLY -> "仅手机"
                    },
                    fontSize = 12.sp,
                    color = if (syncAccount.status == SyncStatus.SYNCED) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary
                )
            }
            if (!isBandList) {
                IconButton(onClick = onSyncToWatch) { Icon(Icons.Default.Watch, contentDescription = "同步到手环") }
            } else if (syncAccount.status == SyncStatus.WATCH_ONLY) {
                IconButton(onClick = onSyncToPhone) { Icon(Icons.Default.PhoneAndroid, contentDescription = "同步到手机") }
            }
            if (isBandList && onDeleteFromBand != null) {
                IconButton(onClick = onDeleteFromBand) {
                    Icon(Icons.Default.Delete, contentDescription = "从手环删除", tint = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

@Composable
fun LogItem(text: String) {
    Text(text, fontSize = 12.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(vertical = 2.dp))
}
