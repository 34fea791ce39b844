// Stand-in for Xiaomi's wearable SDK (no registry serves it): a connected device.
package com.xiaomi.xms.wearable.node

class Node(val id: String, val name: String)
