/*
 * Wraps Ads.loadRewardedIs in a suspend lambda for a later launch.
 */
package com.sydetia.sevpn

import android.app.Activity
import kotlinx.coroutines.CoroutineScope

fun screenServersLoadRewardedIs(activity: Activity): suspend CoroutineScope.() -> Unit = {
  Ads.loadRewardedIs(activity)
}
