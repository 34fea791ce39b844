/*
 * Names the three positions where a swiped card can settle.
 */
package cn.tormera.band.TOTPauthenticator.components

enum class SwipeState {
    /**
     * A fast leftward fling steps through these from NONE to DELETE.
     */
    NONE, DETAILS, DELETE
}
