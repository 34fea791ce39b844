/*
 * Adapts a key function that takes both the index and the account into the index-only key lambda a
 * lazy list expects, looking the account up in items first.
 */
package cn.tormera.band.TOTPauthenticator

import cn.tormera.band.TOTPauthenticator.data.TOTPInfo

/**
 * 账户列表项键生成器
 */
internal class IndexedItemKey(
    private val key: (index: Int, totpInfo: TOTPInfo) -> Any,
    private val items: List<TOTPInfo>
) : (Int) -> Any {

    override operator fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
