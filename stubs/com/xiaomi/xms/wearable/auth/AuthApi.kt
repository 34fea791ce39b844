// Stand-in for Xiaomi's wearable SDK (no registry serves it): the band grants each permission
// that is requested.
package com.xiaomi.xms.wearable.auth

import com.xiaomi.xms.wearable.StandInBand
import com.xiaomi.xms.wearable.tasks.Task

class AuthApi internal constructor() {
    fun checkPermission(nodeId: String, permission: Permission): Task<Boolean> =
        Task { StandInBand.reach(nodeId); permission in StandInBand.granted }

    fun requestPermission(nodeId: String, vararg permissions: Permission): Task<Array<Permission>> =
        Task { StandInBand.reach(nodeId); StandInBand.granted += permissions; arrayOf(*permissions) }
}
