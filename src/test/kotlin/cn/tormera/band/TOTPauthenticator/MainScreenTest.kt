/*
 * Tests the main account list: current codes and their countdown, copying on tap, the swipe
 * thresholds for details and delete, editing and deleting, drag reordering that survives
 * recreation, and the order in which back closes layers. Time is fixed through SystemClock so the
 * codes are known values, and accounts are seeded through launch. Each change is checked both on
 * screen and in the stored list.
 */
package cn.tormera.band.TOTPauthenticator

import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import cn.tormera.band.TOTPauthenticator.utils.SEED_SHA1
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {
    /**
     * Uses the SHA1 seed, so the codes below match the values checked in GeneratorsAndStoreTest.
     */
    private val github = TOTPInfo("GitHub", "me@example.com", SEED_SHA1)
    /**
     * A steam account, which shows five characters from the steam alphabet instead of digits.
     */
    private val steam = TOTPInfo("Steam", "gamer", "JBSWY3DPEHPK3PXP", digits = 5, type = "steam")

    /**
     * Drags left from the centre of the text in ten equal pixel steps and releases, so the card
     * settles according to where the total distance ends.
     */
    private fun swipeLeft(text: String, distance: Float) {
        compose.onNodeWithText(text).performTouchInput {
            down(center)
            repeat(10) { moveBy(Offset(-distance / 10, 0f)) }
            up()
        }
        compose.waitForIdle()
    }

    @Test
    fun cardsShowTheCurrentCodeAndItChangesWithThePeriod() {
        // 1111111085 is 5 s into a 30-second step (1111111080 = 30 × 37037036), so both cards show
        // 25s left. It is also the same step as the 8-digit check in GeneratorsAndStoreTest, whose
        // 07081804 ends in the 081804 shown here, grouped in threes.
        SystemClock.setCurrentTimeMillis(1111111085_000)
        launch(github, steam)
        compose.onNodeWithText("081 804").assertIsDisplayed()
        compose.onNodeWithText("CWDGV").assertIsDisplayed()
        compose.onAllNodes(hasText("25s")).fetchSemanticsNodes().let { assertEquals(2, it.size) }

        // 1111111110 starts the next step. Advancing Compose's clock makes the countdown tick and
        // redraw with the new codes.
        SystemClock.setCurrentTimeMillis(1111111110_000)
        compose.mainClock.advanceTimeBy(1000)
        compose.onNodeWithText("050 471").assertIsDisplayed()
        compose.onNodeWithText("6CX2W").assertIsDisplayed()
    }

    @Test
    fun tappingTheCodeCopiesIt() {
        SystemClock.setCurrentTimeMillis(1111111085_000)
        launch(github)
        compose.onNodeWithText("081 804").performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard gets the code without the display space.
        assertEquals("081804", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun swipeThresholdsOpenDetailsThenDelete() {
        launch(github)
        swipeLeft("GitHub", 40f) // short of the details offset: back to rest
        compose.onNodeWithContentDescription("查看详情").assertDoesNotExist()
        // 100 px from rest opens the details action but not delete.
        swipeLeft("GitHub", 100f)
        compose.onNodeWithContentDescription("查看详情").assertIsDisplayed()
        compose.onNodeWithContentDescription("删除").assertDoesNotExist()
        swipeLeft("GitHub", 60f) // past 70% of the delete offset
        compose.onNodeWithContentDescription("删除").assertIsDisplayed()
    }

    @Test
    fun detailsEditRenamesTheAccount() {
        launch(github, steam)
        swipeLeft("GitHub", 100f)
        compose.onNodeWithContentDescription("查看详情").performClick()
        // The fields are found as editable nodes holding the current values. Saving keeps the
        // account's place and its other settings, as the stored list shows.
        compose.onNode(hasSetTextAction() and hasText("GitHub")).performTextReplacement("GitHub Work")
        compose.onNode(hasSetTextAction() and hasText("me@example.com")).performTextReplacement("work")
        compose.onNodeWithText("保存").performClick()

        compose.onNodeWithText("GitHub Work").assertIsDisplayed()
        assertEquals(listOf(github.copy(name = "GitHub Work", usr = "work"), steam), stored())
    }

    @Test
    fun deleteAsksFirstAndCancelKeepsTheAccount() {
        launch(github, steam)
        // 130 px in one swipe reaches the delete action directly.
        swipeLeft("GitHub", 130f)
        compose.onNodeWithContentDescription("删除").performClick()
        // Cancelling the confirmation leaves the store unchanged and the delete action still
        // shown, so it can be pressed again.
        compose.onNodeWithText("取消").performClick()
        assertEquals(listOf(github, steam), stored())

        compose.onNodeWithContentDescription("删除").performClick()
        // In the confirmation, the button's text equals the action's content description;
        // onNodeWithText matches only the text node.
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("GitHub").assertDoesNotExist()
        assertEquals(listOf(steam), stored())
    }

    @Test
    fun reorderedListIsSavedAndKeptAfterRestart() {
        launch(github, steam)
        compose.onNodeWithContentDescription("排序").performClick()
        compose.onNodeWithText("拖拽排序").assertIsDisplayed()
        // Moves GitHub below Steam. The store already holds the new order before sort mode is
        // left.
        dragFirstHandleDown()
        compose.waitForIdle()
        assertEquals(listOf(steam, github), stored())

        // Recreating the activity reloads the list from the store, so the rows' positions on
        // screen show the saved order.
        scenario.recreate()
        fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("Steam") < top("GitHub"))
    }

    private fun back() {
        // Goes through the dispatcher, as the system back would, so the app's back handlers run in
        // order.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test
    fun backClosesTheTopmostLayerFirst() {
        launch(github)
        compose.onNodeWithContentDescription("添加").performClick()
        compose.onNodeWithText("手动输入").assertIsDisplayed()
        // Back closes the add menu before anything else.
        back()
        compose.onNodeWithText("手动输入").assertDoesNotExist()

        compose.onNodeWithContentDescription("排序").performClick()
        // Leaving sort mode brings back the main screen's header text.
        back()
        compose.onNodeWithText("身份验证器").assertIsDisplayed()

        compose.onNodeWithContentDescription("同步").performClick()
        compose.onNodeWithText("手环同步").assertIsDisplayed()
        back()
        compose.onNodeWithText("手环同步").assertDoesNotExist()

        // With nothing open, back finishes the activity.
        back()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
