/*
 * Content-type lambda for the lazy list. It indexes items, which throws for an out-of-range index,
 * and then returns null for every row.
 */
package cn.tormera.band.TOTPauthenticator

import cn.tormera.band.TOTPauthenticator.data.TOTPInfo

/**
 * 账户列表项内容类型
 */
internal class IndexedItemContentType(
    private val items: List<TOTPInfo>
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
