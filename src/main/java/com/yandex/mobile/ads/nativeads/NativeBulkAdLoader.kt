/*
 * Loads a batch of native ads through a suspend call, built on a core loader that supplies the app
 * context, a bulk loader and cancellation. Each call converts the request and options, creates one
 * loader, registers it in the bulk loader's list and suspends on a cancellable continuation until
 * the callback resumes it. On success each loaded item is mapped to a public ad; an error is
 * converted into a request failure.
 */
package com.yandex.mobile.ads.nativeads

import android.content.Context
import com.yandex.mobile.ads.common.AdRequest
import kotlinx.coroutines.suspendCancellableCoroutine
import yads.do6
import yads.eg4
import yads.fg4
import yads.hk4
import yads.ii4
import yads.j70
import yads.jg4
import yads.k70
import yads.km6
import yads.l70
import yads.m4
import yads.mw
import yads.n70
import yads.o80
import yads.pg4
import yads.sg4
import yads.tg4

class NativeBulkAdLoader(context: Context) {

    private val sdkEnvironmentModule = do6(context)

    private val coreNativeAdLoader = o80(
        context,
        sdkEnvironmentModule,
    )
    private val nativeAdRequestConfigurationConverter = h()
    private val adLoadResultConverter = ii4()

    // Listener-based loading is a no-op.
    fun loadAds(adRequest: AdRequest, adsCount: Int, listener: NativeBulkAdLoadListener) {}

    fun loadAds(
        adRequest: AdRequest,
        adsCount: Int,
        options: NativeAdOptions,
        listener: NativeBulkAdLoadListener
    ) {
    }

    suspend fun loadAds(adRequest: AdRequest, adsCount: Int): NativeBulkAdLoadResult =
        loadAds(adRequest, adsCount, NativeAdOptions())

    suspend fun loadAds(
        adRequest: AdRequest,
        adsCount: Int,
        options: NativeAdOptions
    ): NativeBulkAdLoadResult {
        val requestParams = nativeAdRequestConfigurationConverter.a(adRequest, options)

        val appContext = coreNativeAdLoader.a.a
        val target = tg4(coreNativeAdLoader.b, mw.a(appContext, appContext))
        val bulkLoader = coreNativeAdLoader.d
        val result = suspendCancellableCoroutine<l70> { continuation ->
            val bulkRequest = sg4(requestParams, hk4.BULK, target, adsCount)
            val adLoader = jg4(bulkLoader.a, bulkLoader.b, bulkRequest, bulkLoader, n70.NATIVE)
            bulkLoader.d.add(adLoader)
            val callback = eg4(continuation)
            val listenerHolder = adLoader.b.A
            // The callback is built around the continuation and is installed on the loader's
            // listener holder before loading starts.
            listenerHolder.e = callback
            listenerHolder.c.a(listenerHolder.d, callback, listenerHolder.f)
            adLoader.b()
            // If the coroutine is cancelled, the handler built from this loader and the bulk
            // loader runs; it is registered only after loading has started.
            continuation.invokeOnCancellation(fg4(adLoader, bulkLoader))
        }

        return when (result) {
            is k70 -> {
                @Suppress("UNCHECKED_CAST")
                val ads = result.a as List<pg4>
                NativeBulkAdLoadResult.Success(ads.map { g(it) })
            }

            is j70 -> {
                val error = result.a as m4
                NativeBulkAdLoadResult.Failure(km6.a(error))
            }
        }
    }

    /**
     * Cancellation is delegated entirely to the core loader.
     */
    fun cancelLoading() = coreNativeAdLoader.a()
}
