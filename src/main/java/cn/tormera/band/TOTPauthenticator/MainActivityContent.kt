/*
 * Makes the status bar icons follow the system dark theme, then draws the activity's main screen.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.core.view.WindowCompat

class MainActivityContent(private val activity: MainActivity) {

    @Composable
    fun Content() {
        val isDarkTheme = isSystemInDarkTheme()
        
        // Keyed on the theme flag, so the window update runs again only when the system theme
        // changes, not on every recomposition.
        LaunchedEffect(isDarkTheme) {
            val windowInsetsController = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            // 浅色模式下使用深色状态栏图标，深色模式下使用浅色状态栏图标
            windowInsetsController.isAppearanceLightStatusBars = !isDarkTheme
        }

        activity.MainScreen()
    }
}
