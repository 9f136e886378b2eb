/*
 * Builds a suspend block whose only step is Ads.loadRewarded(activity).
 */
package com.sydetia.sevpn

import android.app.Activity
import kotlinx.coroutines.CoroutineScope

fun screenServersLoadRewarded(activity: Activity): suspend CoroutineScope.() -> Unit = {
  Ads.loadRewarded(activity)
}
