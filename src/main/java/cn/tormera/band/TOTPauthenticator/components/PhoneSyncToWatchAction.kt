/*
 * Wraps one account as a no-argument action that passes onSyncToWatch a one-element list holding
 * its TOTPInfo.
 */
package cn.tormera.band.TOTPauthenticator.components

import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import cn.tormera.band.TOTPauthenticator.sync.SyncAccount

class PhoneSyncToWatchAction(private val onSyncToWatch: (List<TOTPInfo>) -> Unit, private val syncAccount: SyncAccount) : () -> Unit {
    override fun invoke() {
        onSyncToWatch(listOf(syncAccount.account))
    }
}
