/*
 * Returns the negation of its Int argument, so 40 becomes -40.
 */
package cn.tormera.band.TOTPauthenticator

private fun accountsListNegate(value: Int): Int {
    return -value
}
