/*
 * Loads instream ads through a suspend call: the request is tagged INSTREAM_AD, loading runs on
 * the main dispatcher, and the outcome becomes Success or Failure. The controller keeps the active
 * loaders, and cancelLoading detaches each one's holder, cancels its queued requests by tag,
 * reports it, then empties that list.
 */
package com.yandex.mobile.ads.instream

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import yads.b85
import yads.do6
import yads.dr3
import yads.ei3
import yads.hn6
import yads.ii3
import yads.j70
import yads.ji3
import yads.k70
import yads.l70
import yads.sd6
import yads.u70
import yads.vm6
import yads.w60

class InstreamAdLoader(context: Context) {

    /**
     * Only the result converter uses this derived context; the other fields get the caller's
     * context as given.
     */
    private val applicationContext: Context = w60.a(context)

    private val sdkEnvironmentModule = do6(context)
    private val adLoadingController: ji3 =
        ji3(context, sdkEnvironmentModule)
    private val adLoadResultConverter = ei3(applicationContext)

    // Listener-based loading is a no-op.
    fun loadAd(configuration: InstreamAdRequest, listener: InstreamAdLoadListener) {}

    suspend fun loadAd(configuration: InstreamAdRequest): InstreamAdLoadResult {
        val adRequestParams = hn6(configuration, sd6.INSTREAM_AD)

        // Main.immediate runs the block without re-dispatching when the caller is already on the
        // main thread.
        @Suppress("UNCHECKED_CAST")
        val result = withContext(
            Dispatchers.Main.immediate,
            ii3(adLoadingController, adRequestParams, null) as suspend CoroutineScope.() -> l70,
        )
        return when (result) {
            is k70 -> {
                val adResponse = result.a as u70
                InstreamAdLoadResult.Success(vm6(adLoadResultConverter.a, adResponse))
            }

            is j70 -> {
                val error = result.a as String
                InstreamAdLoadResult.Failure(InstreamAdRequestError(error))
            }
        }
    }

    fun cancelLoading() {
        for (loader in adLoadingController.e) {
            val adHolder = loader.e
            adHolder.f = null
            adHolder.e.a(null)
            val request = loader.d
            val requestQueue = request.c
            val tag = request.e
            val cancelTarget = requestQueue.d.a
            // A loader whose request has no tag throws here, which stops the loop before the list
            // is cleared.
            requireNotNull(tag) { "Cannot cancelAll with a null tag" }
            cancelTarget.a(b85(tag))
            loader.b.a(dr3.LOAD, loader)
        }
        adLoadingController.e.clear()
    }
}
