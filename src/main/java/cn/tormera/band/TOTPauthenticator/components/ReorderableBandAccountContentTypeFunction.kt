package cn.tormera.band.TOTPauthenticator.components

import cn.tormera.band.TOTPauthenticator.data.TOTPInfo

/**
 * Indexes items like the key function, so an out-of-range index throws.
 */
class ReorderableBandAccountContentTypeFunction(
    private val items: List<TOTPInfo>
) : (Int) -> Any? {
    // Every item has the same (null) content type; the item is still looked up by index.
    override fun invoke(index: Int): Any? = null.also { items[index] }
}
