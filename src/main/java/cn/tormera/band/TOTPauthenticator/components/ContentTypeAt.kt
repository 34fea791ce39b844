package cn.tormera.band.TOTPauthenticator.components

import cn.tormera.band.TOTPauthenticator.sync.SyncAccount

// Maps a list index to the content type of the item at that index.
class ContentTypeAt(private val contentType: (SyncAccount) -> Any?, private val items: List<SyncAccount>) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException. The result may be null.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
