package cn.tormera.band.TOTPauthenticator.data

import cn.tormera.band.TOTPauthenticator.utils.SteamTOTPGenerator
import cn.tormera.band.TOTPauthenticator.utils.TOTPGenerator
import org.json.JSONObject

/**
 * One authenticator account: service name, user name and Base32 secret, with the code settings.
 * type is "totp" or "steam".
 */
data class TOTPInfo(
    val name: String,
    val usr: String,
    val key: String,
    val algorithm: String = "SHA1",
    val digits: Int = 6,
    val period: Int = 30,
    val type: String = "totp"
) {
    // The same fields LocalAccountManager stores, as one JSON object for the band.
    fun toJsonString(): String = JSONObject().apply {
        put("name", name)
        put("usr", usr)
        put("key", key)
        put("algorithm", algorithm)
        put("digits", digits)
        put("period", period)
        put("type", type)
    }.toString()

    fun generateCurrentCode(): String =
        if (type.lowercase() == "steam") SteamTOTPGenerator.generateSteamCode(key)
        else TOTPGenerator.generateTOTP(key, algorithm, digits, period)
}
