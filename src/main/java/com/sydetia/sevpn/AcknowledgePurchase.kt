/*
 * Extension on DashboardActivity that sends a purchase acknowledgement through the activity's
 * billing client. Only when the callback reports OK does it show a thank-you toast and store "1"
 * under the DONATE preference key; any other response code changes nothing.
 */
package com.sydetia.sevpn

import android.content.SharedPreferences
import android.widget.Toast

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient

internal fun DashboardActivity.acknowledgePurchase(
    acknowledgePurchaseParams: AcknowledgePurchaseParams.Builder,
    editor: SharedPreferences.Editor
) {
    val acknowledgePurchaseResponseListener =
        AcknowledgePurchaseResponseListener { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Toast.makeText(
                    applicationContext,
                    "Ads will be removed, thanks!",
                    Toast.LENGTH_SHORT
                ).show()
                // The DONATE flag is written inside the asynchronous callback, so it is set after
                // the acknowledgement succeeds, not when this function returns.
                editor.putString("DONATE", "1")
                editor.apply()
            }
        }

    billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), acknowledgePurchaseResponseListener)

}
