/*
 * Turns a key lambda that takes an index and a TOTPInfo into a key function over items.
 */
package cn.tormera.band.TOTPauthenticator.components

import cn.tormera.band.TOTPauthenticator.data.TOTPInfo

class ReorderableBandAccountKeyFunction(
    private val key: (Int, TOTPInfo) -> Any,
    private val items: List<TOTPInfo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
