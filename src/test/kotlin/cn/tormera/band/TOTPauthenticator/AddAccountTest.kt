/*
 * Drives the three ways of adding an account through the running app: scanning a QR code from
 * camera preview frames, importing a text file chosen through a picker intent, and typing the
 * fields by hand. Each test launches MainActivity through AppTest and opens the add menu with
 * choose. It then checks both what the screen or toast shows and what the local store holds.
 * RecordingCamera must be installed as a shadow for the scanning test, because it is the only way
 * the test reaches the preview callback that the scanner registers.
 */
package cn.tormera.band.TOTPauthenticator

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.hardware.Camera
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Robolectric's camera, remembered so a test can hand it preview frames. */
@Implements(Camera::class)
class RecordingCamera : ShadowCamera() {
    /**
     * Keeps Robolectric's own handling of the callback and then records this shadow. Once the
     * scanner opens, last is the camera whose callback a test can fire with invokePreviewCallback.
     */
    @Implementation
    override fun setPreviewCallback(callback: Camera.PreviewCallback?) {
        super.setPreviewCallback(callback)
        last = this
    }

    companion object {
        /**
         * Set whenever a camera gets a preview callback and null until then, so the !! in the test
         * throws if the scanner never registered one.
         */
        var last: RecordingCamera? = null
    }
}

@RunWith(RobolectricTestRunner::class)
class AddAccountTest : AppTest() {

    /**
     * Clicks the add button, found by content description, then the menu entry with the given
     * text. It waits for Compose to be idle so the chosen dialog or screen is ready for the next
     * step.
     */
    private fun choose(option: String) {
        compose.onNodeWithContentDescription("添加").performClick()
        compose.onNodeWithText(option).performClick()
        compose.waitForIdle()
    }

    // A 640x480 NV21 preview frame, the camera's default, with text as a QR code in the middle
    private fun frame(text: String): ByteArray {
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        // NV21 holds a full-size luma plane (640*480 = 307200 bytes) and then half as much
        // interleaved chroma, 460800 bytes in all. Filling with 128 leaves the chroma neutral, so
        // only the luma written below carries the picture.
        val frame = ByteArray(640 * 480 * 3 / 2) { 128.toByte() }
        for (y in 0 until 480) for (x in 0 until 640) {
            // The 300x300 matrix sits at x 170..469 and y 90..389, which centres it: (640-300)/2 =
            // 170 and (480-300)/2 = 90.
            val dark = x in 170 until 470 && y in 90 until 390 && code[x - 170, y - 90]
            // Only the luma plane is written: dark modules get 0 and everything else 255, stored
            // as the signed byte -1.
            frame[y * 640 + x] = if (dark) 0 else 255.toByte()
        }
        return frame
    }

    private fun import(content: String) {
        // The file is written first because the picker's answer carries only its Uri.
        val file = File(context.cacheDir, "import.txt").apply { writeText(content) }
        choose("从文件导入")
        // Answers the activity's pending picker intent with RESULT_OK and the file's Uri, as a
        // document picker would.
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).peekNextStartedActivityForResult().intent
            assertEquals("text/plain", picker.type)
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.waitForIdle()
    }

    @Test
    @Config(shadows = [RecordingCamera::class])
    fun scannedQrCodeIsAddedAndOtherTextRefused() {
        // Granted before launch, so the scanner finds the camera permission already given when it
        // opens.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        launch()
        choose("扫描二维码")
        // Text that is not an otpauth link is refused with a toast, and the test opens the scanner
        // again for the next frame.
        RecordingCamera.last!!.invokePreviewCallback(frame("hello"))
        compose.waitForIdle()
        assertEquals("无效的二维码", ShadowToast.getTextOfLatestToast())

        choose("扫描二维码")
        // A valid TOTP link becomes one stored account with default settings, and the list shows
        // it under its user name.
        RecordingCamera.last!!.invokePreviewCallback(frame("otpauth://totp/Example:alice?secret=JBFHX9CSUMMI2IFV&issuer=Example"))
        compose.waitForIdle()
        compose.onNodeWithText("alice").assertExists()
        assertEquals(listOf(TOTPInfo("Example", "alice", "JBFHX9CSUMMI2IFV")), stored())

        choose("扫描二维码")
        compose.onNodeWithContentDescription("关闭").performClick()
        compose.onNodeWithContentDescription("关闭").assertDoesNotExist()
    }

    @Test
    fun importReadsOtpauthLinksAndSteamJsonAndSkipsRepeats() {
        launch()
        import(
            """
            otpauth://totp/GitHub:me@example.com?secret=JBSWY3DPEHPK3PXP&issuer=GitHub
            {"uri": "otpauth://totp/Bank%3Ajoe?secret=KRSXG5CTMVRXEZLU&issuer=My%20Bank&digits=abc&algorithm=SHA256"}
            "otpauth://totp/GitHub:me@example.com?issuer=GitHub&secret=JBFHX9CSUMMI2IFV"
            OTPAUTH://TOTP/alice?secret=GEZDGNBV&issuer=Steam
            """.trimIndent()
        )
        // Four lines give three accounts: the quoted GitHub link with its parameters reordered is
        // the same account as the first line, so it is skipped.
        assertEquals("成功导入 3 个账户", ShadowToast.getTextOfLatestToast())
        val github = TOTPInfo("GitHub", "me@example.com", "JBFHX9CSUMMI2IFV")
        // The JSON line's uri is URL-decoded: Bank%3Ajoe gives the user joe and My%20Bank the
        // name. The non-numeric digits value falls back to the default, while SHA256 is kept.
        val bank = TOTPInfo("My Bank", "joe", "KRSXG5CTMVRXEZLU", algorithm = "SHA256")
        // The upper-case scheme is still read, and issuer Steam alone makes this a steam account,
        // but its digits stay at the default.
        val steamLink = TOTPInfo("Steam", "alice", "GEZDGNBV", type = "steam")
        assertEquals(listOf(github, bank, steamLink), stored())

        import("""{"shared_secret": "c2VjcmV0", "account_name": "gamer", "uri": "otpauth://totp/Steam:gamer?secret=GEZDGNBVGY3TQOJQ"}""")
        // With both a shared_secret and a link, the link's secret is used, and the account becomes
        // a 5-digit steam account appended after the first three.
        assertEquals(TOTPInfo("Steam", "gamer", "GEZDGNBVGY3TQOJQ", digits = 5, type = "steam"), stored().last())

        // A Base64 shared secret and no link: not a usable Steam account
        import("""{"shared_secret": "c2VjcmV0+w==", "account_name": "gamer2"}""")
        assertEquals("文件中未找到有效的TOTP账户", ShadowToast.getTextOfLatestToast())
        // Nothing was added, so the count stays at the four from before.
        assertEquals(4, stored().size)
    }

    @Test
    fun manualEntryNeedsNameAndSecret() {
        launch()
        choose("手动输入")
        compose.onNodeWithText("服务名称").performTextInput("Example")
        compose.onNodeWithText("账户名").performTextInput("bob")
        // The dialog's add button is matched by its text, whereas the main add button has only a
        // content description. While the secret is empty the button is disabled, so the click
        // stores nothing.
        compose.onNodeWithText("添加").assertIsNotEnabled().performClick()
        assertEquals(emptyList<TOTPInfo>(), stored())

        compose.onNodeWithText("密钥").performTextInput("JBFHX9CSUMMI2IFV")
        compose.onNodeWithText("添加").performClick()
        compose.onNodeWithText("bob").assertExists()
        assertEquals(listOf(TOTPInfo("Example", "bob", "JBFHX9CSUMMI2IFV")), stored())
    }
}
