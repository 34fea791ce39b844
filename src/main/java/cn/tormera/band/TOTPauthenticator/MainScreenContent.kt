/*
 * Shows the empty placeholder when isEmpty is true, and otherwise the account list built from the
 * accounts state, with its enabled flag following reorder mode.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.tormera.band.TOTPauthenticator.data.TOTPInfo

//内容
class MainScreenContent(
    private val activity: MainActivity,
    private val accounts: MutableState<List<TOTPInfo>>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        isEmpty: Boolean
    ) {
        if (isEmpty) {
            activity.EmptyState()
        } else {
            activity.AccountsList(
                accounts = accounts.value,
                enabled = activity.isReorderMode.value,
                onChange = { reorderedList ->
                    activity.accountsState.value = reorderedList
                    activity.localAccountManager.saveAccounts(reorderedList)
                    activity.log("📝 账户顺序已保存")
                }
            )
        }
    }
}
