/*
 * Tests the band sync screen against StandInBand: how band and phone accounts are grouped and
 * labelled, copying in either direction, deleting and reordering on the band, the log, back
 * handling, and how incoming band messages are read. Most tests seed both sides with
 * openSyncScreen and act through the buttons on a row. They then let the main looper run so the
 * band's replies arrive, and check both the screen and StandInBand.accounts. fromBand skips the
 * band and feeds a message straight to the app's listener, for input the band would not send
 * itself.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import com.xiaomi.xms.wearable.StandInBand
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SyncScreenTest : AppTest() {
    /**
     * Shared is on both sides, Watch only on the band and Phone only on the phone.
     */
    private val shared = TOTPInfo("Shared", "both", "AAAAAAAA")
    private val bandOnly = TOTPInfo("Watch", "band", "BBBBBBBB")
    private val phoneOnly = TOTPInfo("Phone", "phone", "CCCCCCCC")

    private fun bandKeys() = StandInBand.accounts.map { it.getString("key") }

    /** Phone and band accounts as given, then the sync screen with the band's list. */
    private fun openSyncScreen(band: List<TOTPInfo> = listOf(bandOnly, shared)) {
        // The band's list is filled before launch, so the app's first request already gets it.
        StandInBand.accounts += band.map { JSONObject(it.toJsonString()) }
        launch(shared, phoneOnly)
        compose.onNodeWithContentDescription("同步").performClick()
        idle(3000) // the band app is launched, then its list requested
    }

    /**
     * Finds the action button in the same row as the account's name, by its content description
     * and a sibling holding that text.
     */
    private fun actionOn(name: String, action: String) =
        compose.onNode(hasContentDescription(action) and hasAnySibling(hasText(name)))

    private fun fromBand(message: String) {
        // Calls the app's registered listener directly and synchronously, skipping the post to the
        // main looper; getValue throws if the app registered none.
        StandInBand.listeners.getValue(StandInBand.node.id).onMessageReceived(StandInBand.node.id, message.toByteArray())
        compose.waitForIdle()
    }

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun syncScreenShowsBandAccountsInBandOrderThenPhoneOnlyOnes() {
        openSyncScreen()
        compose.onNodeWithText("已连接: Smart Band").assertIsDisplayed()
        compose.onNodeWithText("手环账户").assertIsDisplayed()
        // Section header counts: two band accounts here, and below, one phone-only account.
        compose.onNodeWithText("2").assertIsDisplayed()
        compose.onNode(hasText("仅手环") and hasAnySibling(hasText("Watch"))).assertExists()
        compose.onNode(hasText("已同步") and hasAnySibling(hasText("Shared"))).assertExists()
        // The band section keeps the band's order, Watch before Shared, not the phone's order.
        assertTrue(top("Watch") < top("Shared"))
        compose.onNodeWithText("仅手机账户").assertIsDisplayed()
        compose.onNodeWithText("1").assertIsDisplayed()
        compose.onNode(hasText("仅手机") and hasAnySibling(hasText("Phone"))).assertExists()

        compose.onNodeWithContentDescription("关闭").performClick()
        compose.onNodeWithText("手环同步").assertDoesNotExist()
    }

    @Test
    fun phoneAccountSentToTheBandShowsAsSynced() {
        openSyncScreen()
        actionOn("Phone", "同步到手环").performClick()
        idle(1000)
        // The band appends the sent account after its own accounts. Once the looper has run, the
        // row carries the same label as Shared.
        assertEquals(listOf(bandOnly.key, shared.key, phoneOnly.key), bandKeys())
        compose.onNode(hasText("已同步") and hasAnySibling(hasText("Phone"))).assertExists()
        compose.onNodeWithText("仅手机").assertDoesNotExist()
    }

    @Test
    fun bandAccountsAreCopiedToThePhone() {
        val second = TOTPInfo("Second", "band", "DDDDDDDD")
        openSyncScreen(listOf(bandOnly, second))
        actionOn("Watch", "同步到手机").performClick()
        // A copied band account goes to the end of the phone's list.
        assertEquals(listOf(shared, phoneOnly, bandOnly), stored())
        compose.onNodeWithText("全部同步到手机").performClick()
        assertEquals("同步到手机成功", ShadowToast.getTextOfLatestToast())
        // Copying all adds only Second: Watch is already on the phone and is not added twice.
        assertEquals(listOf(shared, phoneOnly, bandOnly, second), stored())

        compose.onNodeWithContentDescription("关闭").performClick()
        // Closing the sync screen shows the copied accounts on the main list.
        compose.onNodeWithText("Second").assertIsDisplayed()
    }

    @Test
    fun bandAccountDeletedIsGoneFromBandAndScreen() {
        openSyncScreen()
        actionOn("Watch", "从手环删除").performClick()
        // idle() runs the band's posted confirmation, which brings the toast and removes the row.
        idle()
        assertEquals("手环账户删除成功", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Watch").assertDoesNotExist()
        idle(1000)
        // After a further second, the band itself holds only Shared.
        assertEquals(listOf(shared.key), bandKeys())
        compose.onNodeWithText("Shared").assertIsDisplayed()
    }

    @Test
    fun reorderedBandListComesBackInTheNewOrder() {
        openSyncScreen()
        compose.onNodeWithContentDescription("重排序手环账户").performClick()
        dragFirstHandleDown()
        idle()
        // Dropping the handle sends the new order to the band, which replaces its list with it.
        assertEquals(listOf(shared.key, bandOnly.key), bandKeys())
        // showedToast looks at every toast so far, not only the latest.
        assertTrue(ShadowToast.showedToast("手环账户重排序成功"))
        compose.onNodeWithContentDescription("完成排序").performClick()
        // Once sort mode ends, the rows follow the band's new order.
        assertTrue(top("Shared") < top("Watch"))
    }

    @Test
    fun logShowsTheLatestHundredLines() {
        openSyncScreen()
        compose.onNodeWithContentDescription("查看日志").performClick()
        compose.onNodeWithText("已连接到设备: Smart Band", substring = true).assertIsDisplayed()
        scenario.onActivity { activity -> repeat(100) { activity.log("line $it") } }
        compose.waitForIdle()
        compose.onNodeWithText("已连接到设备: Smart Band", substring = true).assertDoesNotExist()
        compose.onNodeWithText("line 0", substring = true).assertIsDisplayed()
    }

    @Test
    fun sortDialogAndLogCloseOnBackBeforeTheScreen() {
        openSyncScreen()
        compose.onNodeWithContentDescription("排序设置").performClick()
        // The sort dialog closes with its own button.
        compose.onNodeWithText("了解").performClick()
        compose.onNodeWithText("了解").assertDoesNotExist()

        compose.onNodeWithContentDescription("排序设置").performClick()
        compose.onNodeWithContentDescription("查看日志").performClick()
        val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
        // Each back closes one layer: first the dialog, then the log, then the sync screen.
        back()
        compose.onNodeWithText("了解").assertDoesNotExist()
        compose.onNodeWithText("同步日志").assertIsDisplayed()
        back()
        compose.onNodeWithText("手环同步").assertIsDisplayed()
        back()
        compose.onNodeWithText("手环同步").assertDoesNotExist()
    }

    @Test
    fun bandMessagesUpdateTheBandList() {
        launch()
        compose.onNodeWithContentDescription("同步").performClick()
        // A list message sets the screen's band list to Shared and Watch.
        fromBand("""{"list":[${shared.toJsonString()},${bandOnly.toJsonString()}]}""")
        compose.onNodeWithText("Shared").assertIsDisplayed()

        // A successful delete confirmation removes that key's row and shows the toast.
        fromBand("""{"cmd":"deleteConfirmation","key":"${shared.key}","success":true}""")
        assertEquals("手环账户删除成功", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Shared").assertDoesNotExist()

        // Text that is not JSON, and a list whose entry has no key, are both ignored, so the
        // previous list with Watch stays.
        fromBand("not json")
        fromBand("""{"list":[{"name":"No key"}]}""")
        compose.onNodeWithText("Watch").assertIsDisplayed()
        compose.onNodeWithText("No key").assertDoesNotExist()

        // A failed reorder confirmation gives the failure toast.
        fromBand("""{"cmd":"reorderConfirmation","success":false}""")
        assertEquals("手环账户重排序失败", ShadowToast.getTextOfLatestToast())
    }
}
