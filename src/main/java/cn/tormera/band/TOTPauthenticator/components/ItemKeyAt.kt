package cn.tormera.band.TOTPauthenticator.components

import cn.tormera.band.TOTPauthenticator.sync.SyncAccount

// Maps a list index to the key of the item at that index.
class ItemKeyAt(private val key: (SyncAccount) -> Any, private val items: List<SyncAccount>) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException. The key is never null.
     */
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
