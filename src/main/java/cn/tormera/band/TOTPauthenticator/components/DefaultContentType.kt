/*
 * Gives null as the content type for every item it receives.
 */
package cn.tormera.band.TOTPauthenticator.components

object DefaultContentType : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
