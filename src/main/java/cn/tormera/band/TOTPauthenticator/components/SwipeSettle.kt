package cn.tormera.band.TOTPauthenticator.components

import androidx.compose.runtime.MutableState
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo

/**
 * Snaps the card to a swipe state once dragging stops and reports the result.
 */
suspend fun settleSwipe(
    deleteOffset: Float,
    detailsOffset: Float,
    onSwipeStateChange: (TOTPInfo?, SwipeState) -> Unit,
    account: TOTPInfo,
    offsetX: MutableState<Float>,
    swipeState: MutableState<SwipeState>,
    dragAmount: Float,
) {
    // dragAmount counts as velocity; a fling needs it below -300 with the card already past -20.
    // A fast leftward fling advances one state; otherwise the nearest state by offset wins
    val newState = if (dragAmount < -300f && offsetX.value < -20f) {
        when (swipeState.value) {
            SwipeState.NONE -> SwipeState.DETAILS
            SwipeState.DETAILS -> SwipeState.DELETE
            // DELETE is last, so a further fling stays put.
            SwipeState.DELETE -> SwipeState.DELETE
        }
    } else if (offsetX.value < -deleteOffset * 0.5f) {
        SwipeState.DELETE
    } else if (offsetX.value < -detailsOffset * 0.3f) {
        SwipeState.DETAILS
    } else {
        SwipeState.NONE
    }

    when (newState) {
        SwipeState.DELETE -> {
            offsetX.value = -deleteOffset
            swipeState.value = SwipeState.DELETE
            onSwipeStateChange(account, SwipeState.DELETE)
        }
        SwipeState.DETAILS -> {
            offsetX.value = -detailsOffset
            swipeState.value = SwipeState.DETAILS
            onSwipeStateChange(account, SwipeState.DETAILS)
        }
        SwipeState.NONE -> {
            offsetX.value = 0f
            swipeState.value = SwipeState.NONE
            // Closing reports null so no account stays selected.
            onSwipeStateChange(null, SwipeState.NONE)
        }
    }
}
