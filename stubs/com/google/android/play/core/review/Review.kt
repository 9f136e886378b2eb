// Plain stand-in for Play in-app review (not served on Maven Central): only what the app calls.
// The request always succeeds; launching a review only counts it.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class ReviewInfo

class Task<T>(val result: T) {
    val isSuccessful = true

    fun addOnCompleteListener(listener: (Task<T>) -> Unit) = apply {
        Handler(Looper.getMainLooper()).post { listener(this) }
    }
}

class ReviewManager {
    fun requestReviewFlow() = Task(ReviewInfo())

    /**
     * Returns nothing, unlike the real launchReviewFlow, which returns a Task.
     */
    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo) {
        launched++
    }

    companion object {
        /** Reviews asked for so far. */
        @Volatile
        var launched = 0
    }
}

object ReviewManagerFactory {
    fun create(context: Context) = ReviewManager()
}
