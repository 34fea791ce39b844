/*
 * Base for the UI tests. It resets StandInBand, seeds the phone's local store, launches
 * MainActivity through ActivityScenario, and offers helpers to let queued work run and to read the
 * store back. Tests call launch first; idle, stored and dragFirstHandleDown only make sense after
 * it.
 */
package cn.tormera.band.TOTPauthenticator

import android.content.Context
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import cn.tormera.band.TOTPauthenticator.utils.LocalAccountManager
import com.xiaomi.xms.wearable.StandInBand
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts MainActivity as Android does, with the stand-in band connected and empty. */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var scenario: ActivityScenario<MainActivity>
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun resetBand() {
        StandInBand.connected = true
        StandInBand.accounts.clear()
    }

    @After
    fun close() {
        // Tests that never call launch leave scenario uninitialized.
        if (::scenario.isInitialized) scenario.close()
    }

    fun launch(vararg accounts: TOTPInfo) {
        // Saved before launch, so MainActivity reads these accounts when it starts.
        LocalAccountManager(context).saveAccounts(accounts.toList())
        scenario = ActivityScenario.launch(MainActivity::class.java)
        idle()
    }

    /** Runs the main looper's tasks due within ms, such as the band's answers. */
    fun idle(ms: Long = 0) {
        // Advancing the main looper's clock by ms releases delayed tasks, and waitForIdle then
        // lets Compose settle on their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.waitForIdle()
    }

    fun stored() = LocalAccountManager(context).loadAccounts()

    /** Long-presses the first drag handle and moves it down past the next row. */
    fun dragFirstHandleDown() {
        compose.onAllNodesWithContentDescription("拖拽排序").onFirst().performTouchInput {
            down(center)
            // The 1000 ms of event time held before moving makes the press a long press. Ten moves
            // of 15 px then take the handle 150 px down.
            advanceEventTime(1000)
            repeat(10) { moveBy(Offset(0f, 15f)); advanceEventTime(50) }
            up()
        }
    }
}
