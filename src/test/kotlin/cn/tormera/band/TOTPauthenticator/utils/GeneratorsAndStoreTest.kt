/*
 * Checks the code generators and the local account store without the UI. Codes are computed at
 * fixed times set through SystemClock, for each HMAC algorithm and for steam accounts. The store's
 * add, update and remove are checked through the list it loads back.
 */
package cn.tormera.band.TOTPauthenticator.utils

import android.os.SystemClock
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// RFC 6238's seeds, Base32-encoded
const val SEED_SHA1 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
const val SEED_SHA256 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZA===="
const val SEED_SHA512 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNA="

@RunWith(RobolectricTestRunner::class)
class GeneratorsAndStoreTest {

    @Test
    fun totpMatchesRfc6238VectorsForEachAlgorithm() {
        // 1111111109 is 29 s into the 30-second step 37037036 (30 × 37037036 = 1111111080), so
        // getRemainingSeconds gives 30 − 29 = 1.
        SystemClock.setCurrentTimeMillis(1111111109_000)
        assertEquals("07081804", TOTPGenerator.generateTOTP(SEED_SHA1, "SHA1", 8))
        assertEquals("68084774", TOTPGenerator.generateTOTP(SEED_SHA256, "SHA256", 8))
        // Algorithm names are matched regardless of case.
        assertEquals("25091201", TOTPGenerator.generateTOTP(SEED_SHA512, "sha512", 8))
        // A lower-case secret is accepted. With no algorithm or digits given, the result is six
        // digits, the last six of the 8-digit SHA1 code above.
        assertEquals("081804", TOTPGenerator.generateTOTP(SEED_SHA1.lowercase()))
        assertEquals(1, TOTPGenerator.getRemainingSeconds())
        SystemClock.setCurrentTimeMillis(2000000000_000)
        assertEquals("69279037", TOTPGenerator.generateTOTP(SEED_SHA1, "SHA1", 8))
        assertEquals("90698825", TOTPGenerator.generateTOTP(SEED_SHA256, "SHA256", 8))
        assertEquals("38618901", TOTPGenerator.generateTOTP(SEED_SHA512, "SHA512", 8))
        // 2000000000 is 20 s into its step (1999999980 = 30 × 66666666), which leaves 10.
        assertEquals(10, TOTPGenerator.getRemainingSeconds())
    }

    @Test
    fun steamCodeUsesItsAlphabetAndTheSameTimeStep() {
        SystemClock.setCurrentTimeMillis(1111111109_000)
        assertEquals("PY4YB", SteamTOTPGenerator.generateSteamCode(SEED_SHA1))
        // generateCurrentCode on a steam account gives the same five characters as the steam
        // generator.
        assertEquals("PY4YB", TOTPInfo("Steam", "me", SEED_SHA1, digits = 5, type = "steam").generateCurrentCode())
        SystemClock.setCurrentTimeMillis(1234567890_000)
        assertEquals("VHHQY", SteamTOTPGenerator.generateSteamCode(SEED_SHA1))
        // A non-steam account with digits = 8 gives an eight-digit code from the same clock.
        assertEquals("89005924", TOTPInfo("A", "b", SEED_SHA1, digits = 8).generateCurrentCode())
    }

    @Test
    fun storeAddsReplacesRemovesAndUpdatesByIdentity() {
        val store = LocalAccountManager(RuntimeEnvironment.getApplication())
        val github = TOTPInfo("GitHub", "me", "AAAA")
        val bank = TOTPInfo("Bank", "me", "BBBB", algorithm = "SHA256", digits = 8, period = 60)
        store.addAccount(github)
        store.addAccount(bank)
        // Same name and key: replaced in place, keeping its position
        store.addAccount(github.copy(usr = "other"))
        // Same key, other name: a new account
        store.addAccount(github.copy(name = "GitLab"))
        assertEquals(listOf(github.copy(usr = "other"), bank, github.copy(name = "GitLab")), store.loadAccounts())

        store.updateAccount(github, "Hub", "x") // usr no longer matches: nothing changes
        store.updateAccount(bank, "My Bank", "you")
        // Removing github drops the entry whose usr is now other, so removal matches without usr,
        // whereas the update above did not.
        store.removeAccount(github)
        assertEquals(listOf(bank.copy(name = "My Bank", usr = "you"), github.copy(name = "GitLab")), store.loadAccounts())

        // addAccounts follows the same rule as addAccount: GitLab is replaced in place with usr
        // new, and github, removed earlier, is appended.
        store.addAccounts(listOf(github.copy(name = "GitLab", usr = "new"), github))
        assertEquals(listOf(bank.copy(name = "My Bank", usr = "you"), github.copy(name = "GitLab", usr = "new"), github), store.loadAccounts())
    }
}
