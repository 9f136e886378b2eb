/*
 * Returns a coroutine body that runs Ads.loadRewardedInter with the activity.
 */
package com.sydetia.sevpn

import android.app.Activity
import kotlinx.coroutines.CoroutineScope

fun screenServersLoadRewardedInter(activity: Activity): suspend CoroutineScope.() -> Unit = {
  Ads.loadRewardedInter(activity)
}
