/*
 * Returns a launchable block that runs Ads.loadInterIsB on the captured activity.
 */
package com.sydetia.sevpn

import android.app.Activity
import kotlinx.coroutines.CoroutineScope

fun screenServersLoadInterIsB(activity: Activity): suspend CoroutineScope.() -> Unit = {
  Ads.loadInterIsB(activity)
}
