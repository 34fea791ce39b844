// Stand-in for Xiaomi's wearable SDK (no registry serves it): a finished task whose listeners are
// answered on the main looper, as the SDK's callbacks are.
package com.xiaomi.xms.wearable.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> internal constructor(work: () -> T) {
    private val outcome = runCatching(work)
    private val main = Handler(Looper.getMainLooper())

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> = apply {
        outcome.onSuccess { result -> main.post { listener.onSuccess(result) } }
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply {
        outcome.onFailure { e -> main.post { listener.onFailure(e as? Exception ?: Exception(e)) } }
    }
}
