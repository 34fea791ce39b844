/*
 * Fades a composable block into view whenever a shared boolean state becomes true, and is invoked
 * from inside a lazy list item.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 账户列表淡入动画内容
 */
internal class AccountsListFadeContent(
    private val listVisible: MutableState<Boolean>,
    private val content: @Composable AnimatedVisibilityScope.() -> Unit
) {

    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // Only an enter transition is given, so when listVisible turns false the default exit
        // transition of AnimatedVisibility applies.
        AnimatedVisibility(
            visible = listVisible.value,
            enter = fadeIn(animationSpec = tween(durationMillis = 300)),
            content = content,
        )
    }
}
