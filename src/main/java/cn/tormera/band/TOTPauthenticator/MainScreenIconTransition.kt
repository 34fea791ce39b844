/*
 * Swaps the reorder toggle icon with a combined scale and fade whenever the activity's
 * reorder-mode flag changes. AnimatedContent passes the flag's value, as its target state, to the
 * shared reorderToggleIcon content.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable

// 图标动画过渡
class MainScreenIconTransition(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        AnimatedContent(
            targetState = activity.isReorderMode.value,
            transitionSpec = {
                (scaleIn() + fadeIn()) togetherWith
                        (scaleOut() + fadeOut())
            },
            label = "icon_animation",
            content = ComposableSingletonsMainActivity.reorderToggleIcon
        )
    }
}
