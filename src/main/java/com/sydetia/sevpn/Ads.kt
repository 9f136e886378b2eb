/*
 * Keeps ads loaded from AdNetwork in state flows and a private map, one ad per unit name, and
 * shows them through functions that first take the ad out of its slot. initialize starts the SDK
 * and then sets all three show flags to the opposite of isZeroAds. Each show call falls back from
 * its main slot to the matching "Is" slot where one exists. Since a shown ad is cleared, every
 * show needs a new load of that unit before the same slot can show again.
 */
package com.sydetia.sevpn

import android.app.Activity
import com.sydetia.stubs.AdNetwork
import kotlinx.coroutines.flow.MutableStateFlow

/** The app's ads: each load keeps one ad of its unit; a shown ad is used up. */
object Ads {
    /**
     * A null slot means either that nothing is loaded or that the ad was already shown.
     */
    val interA = MutableStateFlow<AdNetwork.Ad?>(null)
    val interIsA = MutableStateFlow<AdNetwork.Ad?>(null)
    val rewarded = MutableStateFlow<AdNetwork.Ad?>(null)
    val rewardedIs = MutableStateFlow<AdNetwork.Ad?>(null)
    val rewardedInter = MutableStateFlow<AdNetwork.Ad?>(null)
    /**
     * Holds units that have no public flow, keyed by the same name passed to AdNetwork.load. A
     * later load of a key replaces the earlier ad.
     */
    private val others = mutableMapOf<String, AdNetwork.Ad?>()

    /** Whether each kind may be shown: on once the SDK is started and no remove-ads code is in force. */
    val showInterA = MutableStateFlow(false)
    val showRewarded = MutableStateFlow(false)
    val showRewardedInter = MutableStateFlow(false)

    suspend fun initialize(activity: Activity) {
        AdNetwork.initialize(activity)
        // isZeroAds is read only here, so the flags keep this value until initialize runs again.
        val show = !isZeroAds(activity)
        showInterA.value = show
        showRewarded.value = show
        showRewardedInter.value = show
    }

    suspend fun loadAppOpen(activity: Activity) { others["appOpen"] = AdNetwork.load(activity, "appOpen") }
    suspend fun loadBannerB(activity: Activity) { others["bannerB"] = AdNetwork.load(activity, "bannerB") }
    suspend fun loadBannerIsB(activity: Activity) { others["bannerIsB"] = AdNetwork.load(activity, "bannerIsB") }
    suspend fun loadInterB(activity: Activity) { others["interB"] = AdNetwork.load(activity, "interB") }
    suspend fun loadInterIsA(activity: Activity) { interIsA.value = AdNetwork.load(activity, "interIsA") }
    suspend fun loadInterIsB(activity: Activity) { others["interIsB"] = AdNetwork.load(activity, "interIsB") }
    suspend fun loadNativeB(activity: Activity) { others["nativeB"] = AdNetwork.load(activity, "nativeB") }
    suspend fun loadRewarded(activity: Activity) { rewarded.value = AdNetwork.load(activity, "rewarded") }
    suspend fun loadRewardedInter(activity: Activity) { rewardedInter.value = AdNetwork.load(activity, "rewardedInter") }
    suspend fun loadRewardedIs(activity: Activity) { rewardedIs.value = AdNetwork.load(activity, "rewardedIs") }

    /** Takes the first loaded ad of [slots], so that it is shown once. */
    private fun take(vararg slots: MutableStateFlow<AdNetwork.Ad?>): AdNetwork.Ad? =
        slots.firstNotNullOfOrNull { slot -> slot.value?.also { slot.value = null } }

    fun showInterA(activity: Activity, onDismiss: () -> Unit) {
        // take returns the first slot that holds an ad and sets that slot to null before showing.
        // For example, with interA empty and interIsA loaded it shows the interIsA ad and leaves
        // both slots null. With both slots empty nothing is shown and onDismiss is never called.
        take(interA, interIsA)?.let { AdNetwork.show(activity, it, onDismiss, null) }
    }

    fun showRewarded(activity: Activity, onDismiss: () -> Unit, onReward: () -> Unit) {
        take(rewarded, rewardedIs)?.let { AdNetwork.show(activity, it, onDismiss, onReward) }
    }

    fun showRewardedInter(activity: Activity, onDismiss: () -> Unit, onReward: () -> Unit) {
        take(rewardedInter)?.let { AdNetwork.show(activity, it, onDismiss, onReward) }
    }
}
