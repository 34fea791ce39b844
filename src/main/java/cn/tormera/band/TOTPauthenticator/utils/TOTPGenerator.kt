package cn.tormera.band.TOTPauthenticator.utils

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object TOTPGenerator {

    /**
     * Generates a TOTP code based on the secret key and algorithm
     * @param secret Base32 encoded secret
     * @param algorithm HMAC algorithm (SHA1, SHA256, SHA512)
     * @param digits Number of digits in the code (default: 6)
     * @param period Time step in seconds (default: 30)
     * @return TOTP code as string
     */
    fun generateTOTP(
        secret: String,
        algorithm: String = "SHA1",
        digits: Int = 6,
        period: Int = 30
    ): String {
        return try {
            val key = decodeBase32(secret)
            val currentTime = System.currentTimeMillis() / 1000
            // A period of 0 throws here and the catch returns "------". That fallback is six dashes
            // whatever digits is.
            val timeStep = currentTime / period

            val hash = generateHMAC(key, timeStep, algorithm)
            val code = truncate(hash, digits)

            // Pad with leading zeros if necessary
            code.toString().padStart(digits, '0')
        } catch (e: Exception) {
            "------" // No code on error
        }
    }

    /**
     * Get remaining time for current TOTP period
     * @param period TOTP period in seconds (default: 30)
     * @return Remaining seconds in current period
     */
    fun getRemainingSeconds(period: Int = 30): Int {
        val currentTime = System.currentTimeMillis() / 1000
        val timeInPeriod = currentTime % period
        // The result is 1..period and is never 0: when t % 30 == 0 it returns 30. A period of 0
        // throws ArithmeticException.
        return (period - timeInPeriod).toInt()
    }

    /**
     * Get progress for current TOTP period
     * @param period TOTP period in seconds (default: 30)
     * @return Progress from 0.0 to 1.0
     */
    fun getProgress(period: Int = 30): Float {
        val currentTime = System.currentTimeMillis() / 1000
        val timeInPeriod = currentTime % period
        // Ranges from 0.0 up to (period - 1) / period, e.g. 29/30 ≈ 0.967, so it never reaches
        // 1.0.
        return timeInPeriod.toFloat() / period
    }

    private fun decodeBase32(base32: String): ByteArray {
        val cleanBase32 = base32.replace(" ", "").replace("=", "").uppercase()
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        var buffer = 0
        var bitsLeft = 0
        val result = mutableListOf<Byte>()

        // Unknown characters are skipped. Once 8 or more bits are buffered, the top 8 unread bits
        // become a byte, and trailing bits fewer than 8 are dropped.
        for (char in cleanBase32) {
            val value = alphabet.indexOf(char)
            if (value == -1) continue

            buffer = (buffer shl 5) or value
            bitsLeft += 5

            if (bitsLeft >= 8) {
                result.add(((buffer shr (bitsLeft - 8)) and 0xFF).toByte())
                bitsLeft -= 8
            }
        }

        return result.toByteArray()
    }

    private fun generateHMAC(key: ByteArray, counter: Long, algorithm: String): ByteArray {
        // Unrecognised algorithm names fall back to HmacSHA1.
        val algo = when (algorithm.uppercase()) {
            "SHA1" -> "HmacSHA1"
            "SHA256" -> "HmacSHA256"
            "SHA512" -> "HmacSHA512"
            else -> "HmacSHA1"
        }

        val mac = Mac.getInstance(algo)
        val secretKey = SecretKeySpec(key, algo)
        mac.init(secretKey)

        val counterBytes = ByteBuffer.allocate(8).putLong(counter).array()
        return mac.doFinal(counterBytes)
    }

    private fun truncate(hmac: ByteArray, digits: Int): Int {
        val offset = hmac[hmac.size - 1].toInt() and 0xF

        // Masking the top byte with 0x7F makes the 31-bit value non-negative.
        val code = ((hmac[offset].toInt() and 0x7F) shl 24) or
                ((hmac[offset + 1].toInt() and 0xFF) shl 16) or
                ((hmac[offset + 2].toInt() and 0xFF) shl 8) or
                (hmac[offset + 3].toInt() and 0xFF)

        // Keeps the last digits decimal digits, e.g. 1234567890 % 10^6 = 567890. padStart then
        // turns 42 into "000042".
        return code % Math.pow(10.0, digits.toDouble()).toInt()
    }
}
