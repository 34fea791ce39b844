package cn.tormera.band.TOTPauthenticator

/**
 * Integer division truncates toward zero: 7 gives 3, -7 gives -3.
 */
private fun accountsListHalf(value: Int): Int {
    return value / 2
}

// Rows slide out by half their height downwards.
internal val AccountsListSlideOutOffset: (Int) -> Int = ::accountsListHalf
