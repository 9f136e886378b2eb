/*
 * Wraps Ads.loadBannerIsB in a coroutine body; nothing runs until launched.
 */
package com.sydetia.sevpn

import android.app.Activity
import kotlinx.coroutines.CoroutineScope

fun screenServersLoadBannerIsB(activity: Activity): suspend CoroutineScope.() -> Unit = {
  Ads.loadBannerIsB(activity)
}
