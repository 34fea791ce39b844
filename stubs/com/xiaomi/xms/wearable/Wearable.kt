// Stand-in for Xiaomi's wearable SDK (no registry serves it): the entry point to its APIs.
package com.xiaomi.xms.wearable

import android.content.Context
import com.xiaomi.xms.wearable.auth.AuthApi
import com.xiaomi.xms.wearable.message.MessageApi
import com.xiaomi.xms.wearable.node.NodeApi

object Wearable {
    fun getNodeApi(context: Context) = NodeApi()

    fun getMessageApi(context: Context) = MessageApi()

    fun getAuthApi(context: Context) = AuthApi()
}
