package com.sydetia.sevpn

import android.app.Activity
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class ScreenLoadingViewModel : BaseViewModel() {
    val initializeAdMobSdk = AtomicBoolean(false)

    /** Starts the ads SDK once, stores the V2Ray interface config that share start fills, then asks for the dashboard. */
    fun initialize(activity: Activity, viewMain: viewMain) {
        if (Utils.loadPrefs(activity, "DATA-V2RAYIFCFG").isEmpty()) {
            Utils.savePrefs(activity, "DATA-V2RAYIFCFG", activity.resources.openRawResource(R.raw.v2ray_interface).bufferedReader().use { it.readText() })
        }
        viewModelScope.launch {
            if (!initializeAdMobSdk.get()) {
                Ads.initialize(activity)
                initializeAdMobSdk.set(true)
            }
            navigateToScreen = "dashboard"
        }
    }
}
