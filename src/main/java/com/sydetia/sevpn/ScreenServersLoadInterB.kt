package com.sydetia.sevpn

import android.app.Activity
import kotlinx.coroutines.CoroutineScope

// Coroutine body that loads the ad once launched
fun screenServersLoadInterB(activity: Activity): suspend CoroutineScope.() -> Unit = {
  Ads.loadInterB(activity)
}
