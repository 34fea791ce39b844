package cn.tormera.band.TOTPauthenticator.components

// Default content type for a list item: none.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override operator fun invoke(item: Any?): Any? = null
}
