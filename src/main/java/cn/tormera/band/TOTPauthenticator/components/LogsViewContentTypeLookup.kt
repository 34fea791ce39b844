/*
 * Turns a lazy-list index into a content type by passing the item at that index to contentType.
 */
package cn.tormera.band.TOTPauthenticator.components

internal class LogsViewContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
