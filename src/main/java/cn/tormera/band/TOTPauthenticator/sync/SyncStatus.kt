/*
 * The place an account was found when phone and watch lists are merged.
 */
package cn.tormera.band.TOTPauthenticator.sync

enum class SyncStatus {
    PHONE_ONLY,
    WATCH_ONLY,
    SYNCED
}
