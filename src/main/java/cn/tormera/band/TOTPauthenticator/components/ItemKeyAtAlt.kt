/*
 * Maps a lazy-list index to the key that key computes for the account there.
 */
package cn.tormera.band.TOTPauthenticator.components

import cn.tormera.band.TOTPauthenticator.sync.SyncAccount

class ItemKeyAtAlt(private val key: (SyncAccount) -> Any, private val items: List<SyncAccount>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
