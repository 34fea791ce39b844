/*
 * Checks MainActivity's first run. With nothing stored on the phone, it shows the empty state,
 * saves a picture of the screen and registers a message listener with the band. With the band
 * disconnected, the sync screen reports no device and no listener is added. Native graphics mode
 * is what lets the decor view draw real pixels into the bitmap.
 */
package cn.tormera.band.TOTPauthenticator

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import com.xiaomi.xms.wearable.StandInBand
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityStartTest : AppTest() {

    @Test
    fun startShowsTheEmptyStateAndConnectsToTheBand() {
        // The band holds an account that the phone lacks. The phone's list still starts empty, and
        // this account appears only on the sync screen.
        StandInBand.accounts += JSONObject(TOTPInfo("Band", "b", "KKKK").toJsonString())
        launch()
        compose.onNodeWithText(context.getString(R.string.no_accounts)).assertIsDisplayed()
        compose.onNodeWithText(context.getString(R.string.no_accounts_desc)).assertIsDisplayed()
        // The README's start command: this picture of the first screen
        val screen = File("target/screen.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            screen.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Only checks that a picture was drawn and written; its content is not compared.
        assertTrue(screen.length() > 1000)

        assertTrue(StandInBand.listeners.containsKey(StandInBand.node.id))
        idle(2000) // the listener asks for the band's list

        compose.onNodeWithContentDescription("同步").performClick()
        // The status line carries the band node's name, and the list below it holds the band's
        // account.
        compose.onNodeWithText("已连接: Smart Band").assertIsDisplayed()
        compose.onNodeWithText("Band").assertIsDisplayed()
    }

    @Test
    fun withTheBandAwayTheStatusSaysNoDeviceFound() {
        StandInBand.connected = false
        launch()
        compose.onNodeWithContentDescription("同步").performClick()
        compose.onNodeWithText("未找到设备").assertIsDisplayed()
        assertTrue(StandInBand.listeners.isEmpty())
    }
}
