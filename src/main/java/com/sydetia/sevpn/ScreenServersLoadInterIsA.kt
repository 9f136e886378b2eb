/*
 * Produces a CoroutineScope block that calls Ads.loadInterIsA with the activity.
 */
package com.sydetia.sevpn

import android.app.Activity
import kotlinx.coroutines.CoroutineScope

fun screenServersLoadInterIsA(activity: Activity): suspend CoroutineScope.() -> Unit = {
  Ads.loadInterIsA(activity)
}
