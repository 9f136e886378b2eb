/*
 * Builds a coroutine body that calls Ads.loadAppOpen with the captured activity.
 */
package com.sydetia.sevpn

import android.app.Activity
import kotlinx.coroutines.CoroutineScope

fun screenServersLoadAppOpen(activity: Activity): suspend CoroutineScope.() -> Unit = {
  Ads.loadAppOpen(activity)
}
