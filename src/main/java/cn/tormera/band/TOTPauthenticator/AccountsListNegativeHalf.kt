package cn.tormera.band.TOTPauthenticator

/**
 * Truncates toward zero: 7 gives -3; Int.MIN_VALUE overflows on negation, giving -1073741824.
 */
private fun accountsListNegativeHalf(value: Int): Int {
    return -value / 2
}

// Rows slide in from half their height above.
internal val AccountsListSlideInOffset: (Int) -> Int = ::accountsListNegativeHalf
