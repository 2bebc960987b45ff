/*
 * Stand-in for Google Play services' Task (play-services-tasks), which came with ML Kit: a task
 * that is already complete, with the two listeners QrCodeAnalyzer adds. As with the real default
 * executor, listeners run on the main thread, in the order they were added.
 */
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<in TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

class Task<TResult> internal constructor(val result: TResult) {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> = apply {
        mainHandler.post { listener.onSuccess(result) }
    }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> = apply {
        mainHandler.post { listener.onComplete(this) }
    }
}
