/*
 * Showing an ad records its unit, then runs the reward callback, if any, and the dismiss callback;
 * load gives null until initialize.
 */
package com.sydetia.stubs

import android.app.Activity

/**
 * Stand-in for the ad network(s) behind the app's Ads object: it starts, loads an ad of any unit
 * and "shows" it at once (the user watches it through, so a rewarded ad grants its reward).
 */
object AdNetwork {
    class Ad(val unit: String)

    var initialized = false
        private set

    /** Units shown, oldest first. */
    val shown = mutableListOf<String>()

    fun initialize(activity: Activity) {
        initialized = true
    }

    fun load(activity: Activity, unit: String): Ad? = if (initialized) Ad(unit) else null

    fun show(activity: Activity, ad: Ad, onDismiss: () -> Unit, onReward: (() -> Unit)?) {
        shown += ad.unit
        onReward?.invoke()
        onDismiss()
    }
}
