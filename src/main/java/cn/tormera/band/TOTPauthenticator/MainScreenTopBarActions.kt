/*
 * Adds the reorder toggle to the top-bar row only while the accounts list is non-empty. When the
 * list empties, the if drops the button from composition.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.tormera.band.TOTPauthenticator.data.TOTPInfo

//导航栏
class MainScreenTopBarActions(
    private val accounts: MutableState<List<TOTPInfo>>,
    private val activity: MainActivity
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (accounts.value.isNotEmpty()) {
            // visible is always true, so only the surrounding emptiness check decides whether the
            // button is shown, and AnimatedVisibility provides the scope passed to the nav icon.
            scope.AnimatedVisibility(
                visible = true,
                enter = scaleIn(spring(dampingRatio = Spring.DampingRatioMediumBouncy)),
                exit = scaleOut()
            ) {
                MainScreenNavIcon(activity).invoke(this)
            }
        }
    }
}
