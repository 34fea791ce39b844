package cn.tormera.band.TOTPauthenticator

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Reorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composable单例对象
 */
@Suppress("ObjectPropertyName", "TestFunctionName")
object ComposableSingletonsMainActivity {

  /**
   * AnimatedContent的首页顶部栏的主顶部栏标题
   */
  @Suppress("TestFunctionName")
  internal val topBarTitle:
      @Composable AnimatedContentScope.(isReorderMode: Boolean) -> Unit =
    { isReorderMode: Boolean ->

      Text(
        text = if (isReorderMode) "拖拽排序" else "身份验证器",
        fontSize = 24.sp,
        fontWeight = FontWeight.Medium
      )
    }

  /**
   * AnimatedContent的首页顶部栏的操作图标
   */
  @Suppress("TestFunctionName")
  internal val reorderToggleIcon:
      @Composable AnimatedContentScope.(isReorderMode: Boolean) -> Unit =
    {
          isReorderMode: Boolean ->

      Icon(
        imageVector = if (isReorderMode)
          Icons.Filled.Check
        else
          Icons.Filled.Reorder,
        contentDescription = if (isReorderMode) "完成排序" else "排序"
      )
    }

  /**
   * 首页AnimVisibility的账号列表为空时的标题
   */
  @Suppress("TestFunctionName")
  internal val emptyStateTitle:
      @Composable AnimatedVisibilityScope.() -> Unit =
    {
      Text(
        text = "还没有账户",
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 24.sp,
        fontWeight = FontWeight.Medium
      )
    }

  /**
   * 首页AnimVisibility的账号列表为空时的提示
   */
  @Suppress("TestFunctionName")
  internal val emptyStateHint:
      @Composable AnimatedVisibilityScope.() -> Unit =
    {
      Text(
        text = "点击右下角的 + 按钮开始添加您的第一个验证器账户",
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
        lineHeight = 22.sp
      )
    }

  /**
   * 首页AnimVisibility的列表底部留白
   */
  @Suppress("TestFunctionName")
  internal val listFooterSpacer:
      @Composable AnimatedVisibilityScope.() -> Unit =
    {
      Spacer(modifier = Modifier.height(88.dp))
    }

  /**
   * 首页的FAB
   */
  internal val addButtonIcon: @Composable () -> Unit =
    {
      Icon(
        imageVector = Icons.Filled.Add,
        contentDescription = "添加"
      )
    }
}
