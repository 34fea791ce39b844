/*
 * Animates the top-bar title whenever the activity's reorder-mode flag changes. AnimatedContent
 * hands the flag's value to the shared topBarTitle content.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable

// 标题切换
class MainScreenTitleTransition(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        AnimatedContent(
            targetState = activity.isReorderMode.value,
            transitionSpec = {
                (slideInVertically { -it } + fadeIn()) togetherWith
                        (slideOutVertically { it } + fadeOut())
            },
            label = "title_animation",
            content = ComposableSingletonsMainActivity.topBarTitle
        )
    }
}
