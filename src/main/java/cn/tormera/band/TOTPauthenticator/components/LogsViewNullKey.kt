/*
 * A content-type function that returns null for every item, whatever it holds.
 */
package cn.tormera.band.TOTPauthenticator.components

internal object LogsViewNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
