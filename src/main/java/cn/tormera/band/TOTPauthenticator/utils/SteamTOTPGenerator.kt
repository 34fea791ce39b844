/*
 * Turns a Base32 secret and the current clock into a five-character Steam code. The secret is
 * decoded to bytes, an HMAC-SHA1 is taken over the 30-second counter, and dynamic truncation gives
 * a 31-bit integer that is spelled out in a 26-symbol alphabet. Any exception yields "-----".
 */
package cn.tormera.band.TOTPauthenticator.utils

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SteamTOTPGenerator {

    private const val STEAM_CHARS = "23456789BCDFGHJKMNPQRTVWXY"

    /**
     * Generates a Steam TOTP code with exactly 5 characters, digits and capital letters
     * @param secret Base32 encoded secret
     * @return Steam TOTP code (5 characters, digits and capital letters)
     */
    fun generateSteamCode(secret: String): String {
        return try {
            val key = decodeBase32(secret)
            val currentTime = System.currentTimeMillis() / 1000
            val timeStep = currentTime / 30 // Steam uses 30-second periods

            // Create HMAC-SHA1 hash
            val timeBytes = ByteArray(8)
            // The counter is written big-endian into the last four bytes and the first four stay
            // zero, so only the low 32 bits of timeStep are used.
            timeBytes[4] = ((timeStep shr 24) and 0xFF).toByte()
            timeBytes[5] = ((timeStep shr 16) and 0xFF).toByte()
            timeBytes[6] = ((timeStep shr 8) and 0xFF).toByte()
            timeBytes[7] = (timeStep and 0xFF).toByte()

            val hash = Mac.getInstance("HmacSHA1").apply {
                init(SecretKeySpec(key, "HmacSHA1"))
            }.doFinal(timeBytes)

            // Dynamic truncation
            val offset = hash[hash.size - 1].toInt() and 0xF
            // The offset is at most 15 and an HMAC-SHA1 result is 20 bytes, so offset + 3 is at
            // most 18 and stays in range.
            var code = ((hash[offset].toInt() and 0xFF) shl 24) or
                    ((hash[offset + 1].toInt() and 0xFF) shl 16) or
                    ((hash[offset + 2].toInt() and 0xFF) shl 8) or
                    (hash[offset + 3].toInt() and 0xFF)

            // Clearing the sign bit keeps code non-negative, so each remainder is a valid index
            // into STEAM_CHARS.
            code = code and 0x7FFFFFFF

            // Generate exactly 5 characters using Steam's character set
            val result = StringBuilder()
            // This emits base-26 digits, least significant first. For example, code 27 gives
            // indices 1, 1, 0, 0, 0, which is "33222".
            for (i in 0 until 5) {
                result.append(STEAM_CHARS[code % STEAM_CHARS.length])
                code /= STEAM_CHARS.length
            }

            result.toString()
        } catch (e: Exception) {
            "-----" // No code on error
        }
    }

    /**
     * Characters outside the alphabet are skipped. Each character adds five bits, and a byte is
     * emitted whenever eight bits are buffered, while leftover bits are dropped. For example, "MY"
     * gives 12, then 408 with 10 bits, which emits 408 shr 2 = 102 and discards 2 bits. An empty
     * result makes SecretKeySpec throw, so the caller returns "-----".
     */
    private fun decodeBase32(base32: String): ByteArray {
        val cleanBase32 = base32.replace(" ", "").replace("=", "").uppercase()
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        var buffer = 0
        var bitsLeft = 0
        val result = mutableListOf<Byte>()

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
}
