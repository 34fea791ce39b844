// Stand-in for Xiaomi's wearable SDK (no registry serves it): a permission on the band.
package com.xiaomi.xms.wearable.auth

enum class Permission { DEVICE_MANAGER }
