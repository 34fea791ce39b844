package cn.tormera.band.TOTPauthenticator

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import org.burnoutcrew.reorderable.reorderable
import org.burnoutcrew.reorderable.rememberReorderableLazyListState

class MainActivity : ComponentActivity() {

    @Composable
    fun AccountsList(
        accounts: List<TOTPInfo>,
        enabled: Boolean = false,
        onChange: (List<TOTPInfo>) -> Unit = {}
    ) {
        // Local copy of the list, so rows can be reordered on screen before the caller stores the
        // new order.
        var accountsSaved by remember { mutableStateOf(accounts) }
        var updateTOTPInfo by remember { mutableStateOf<TOTPInfo?>(null) }
        var dragging by remember { mutableStateOf(false) }

        LaunchedEffect(accounts) {
            // A new list from the caller replaces the local order unless dragging is set.
            if (!dragging) accountsSaved = accounts
        }

        LaunchedEffect(Unit) {
            dragging = false
        }

        // Each move only reorders the local copy; onChange receives the whole new order once, when
        // the drag ends.
        val lazyListState = rememberReorderableLazyListState(
            onMove = { from, to ->
                accountsSaved = accountsSaved.toMutableList().apply {
                    // Remove-then-insert at the target index: moving index 0 to 2 in [A,B,C] gives
                    // [B,C] and then [B,C,A].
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
            // Keys keep each row's identity across reorders; Compose requires them to be unique.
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
            item {
                if (!dragging) {
                    AccountsListFooter()
                }
            }
        }
    }
}
