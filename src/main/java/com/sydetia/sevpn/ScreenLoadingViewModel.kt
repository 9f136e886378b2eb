/*
 * Runs the loading screen's one-time start-up and then sends the app on to the dashboard.
 * initialize seeds the stored V2Ray interface config from a raw resource and starts the ads SDK at
 * most once per view model. It then asks the backend for the client's details, stores them, and
 * only after that sets navigateToScreen.
 */
package com.sydetia.sevpn

import android.app.Activity
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sydetia.security.Crypto
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class ScreenLoadingViewModel : BaseViewModel() {
    /**
     * Set only after Ads.initialize returns, so a later initialize on the same view model skips
     * the SDK start.
     */
    val initializeAdMobSdk = AtomicBoolean(false)

    /**
     * Starts the ads SDK once, stores the V2Ray interface config that share start fills and the
     * client's info from the backend, then asks for the dashboard.
     */
    fun initialize(activity: Activity, viewMain: viewMain) {
        // The config is seeded only while the stored one is empty, so a config already saved is
        // never overwritten.
        if (Utils.loadPrefs(activity, "DATA-V2RAYIFCFG").isEmpty()) {
            Utils.savePrefs(activity, "DATA-V2RAYIFCFG", activity.resources.openRawResource(R.raw.v2ray_interface).bufferedReader().use { it.readText() })
        }
        viewModelScope.launch {
            if (!initializeAdMobSdk.get()) {
                Ads.initialize(activity)
                initializeAdMobSdk.set(true)
            }
            // The client's address, country, ASN and organisation as the backend sees them (magicnum=4);
            // an empty or unreadable answer leaves the stored ones as they were.
            val answer = Crypto.decryptAes(Utils.requestUrlX(Crypto.encryptAes("magicnum=4&" + Utils.getParams(activity) + "&note=CLIENT").replace("+", "CRYPTO")))
            // Gson throws on malformed JSON and returns null for an empty answer; both end as a
            // null map.
            val client: Map<String, String>? = try {
                Gson().fromJson(answer, object : TypeToken<Map<String, String>>() {}.type)
            }
            catch (_: Exception) {
                null
            }
            listOf("IP", "CC", "ASN", "ASO").forEach { key -> client?.get(key)?.let { Utils.savePrefs(activity, "DATA-CLIENT$key", it) } }
            // Set whether or not the client request succeeded.
            navigateToScreen = "dashboard"
        }
    }
}
