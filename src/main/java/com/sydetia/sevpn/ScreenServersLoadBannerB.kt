/*
 * Returns a suspend lambda that runs Ads.loadBannerB for this activity.
 */
package com.sydetia.sevpn

import android.app.Activity
import kotlinx.coroutines.CoroutineScope

fun screenServersLoadBannerB(activity: Activity): suspend CoroutineScope.() -> Unit = {
  Ads.loadBannerB(activity)
}
