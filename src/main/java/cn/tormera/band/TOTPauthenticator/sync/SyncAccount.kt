/*
 * Pairs one TOTP account with where it was found: phone, watch or both.
 */
package cn.tormera.band.TOTPauthenticator.sync

import cn.tormera.band.TOTPauthenticator.data.TOTPInfo

data class SyncAccount(
    val account: TOTPInfo,
    val status: SyncStatus
)
