/*
 * Creates a coroutine body that calls Ads.loadNativeB for the activity.
 */
package com.sydetia.sevpn

import android.app.Activity
import kotlinx.coroutines.CoroutineScope

fun screenServersLoadNativeB(activity: Activity): suspend CoroutineScope.() -> Unit = {
  Ads.loadNativeB(activity)
}
