/*
 * Turns a list index into a key by passing that index's item to key.
 */
package cn.tormera.band.TOTPauthenticator.components

private class LogsViewKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
