package cn.tormera.band.TOTPauthenticator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * Blank space under the last row, so the floating buttons never cover it.
 */
@Composable
internal fun LazyItemScope.AccountsListFooter() {
    val listVisible = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { accountsListShowAfterDelay(listVisible) }
    AccountsListFadeContent(listVisible, ComposableSingletonsMainActivity.listFooterSpacer)(this)
}
