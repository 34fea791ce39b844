/*
 * Top-bar button that flips the activity's reorder-mode flag on click and shows the animated
 * toggle icon.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateContentSize
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

//导航栏排序模式切换按钮
class MainScreenNavIcon(private val activity: MainActivity) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        IconButton(
            onClick = { activity.isReorderMode.value = !activity.isReorderMode.value },
            modifier = Modifier.animateContentSize(),
            content = { MainScreenIconTransition(activity).invoke() }
        )
    }
}
