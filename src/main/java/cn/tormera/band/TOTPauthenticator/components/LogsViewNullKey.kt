package cn.tormera.band.TOTPauthenticator.components

private object LogsViewNullKey : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever is passed in.
     */
    override fun invoke(item: Any?): Any? = null
}
