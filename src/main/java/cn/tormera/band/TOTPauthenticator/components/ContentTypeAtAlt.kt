/*
 * Maps a lazy-list index to the content type that contentType gives for that account.
 */
package cn.tormera.band.TOTPauthenticator.components

import cn.tormera.band.TOTPauthenticator.sync.SyncAccount

class ContentTypeAtAlt(private val contentType: (SyncAccount) -> Any?, private val items: List<SyncAccount>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // Throws if index lies outside items.
        return contentType(items[index])
    }
}
