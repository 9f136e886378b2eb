/*
 * Holds the dashboard's shared types and the top-level helpers that send connect notes and
 * purchases to the backend. Each request builds a query of magicnum, the parameters from
 * Utils.getParams and a note. It encrypts the query with Crypto.encryptAes, swaps each "+" for
 * "CRYPTO" and posts it with Utils.requestUrlX. postPurchase writes the DATA-ORDERID and
 * DATA-ZEROADS preferences, and isZeroAds reads the second back as an end time in seconds. The
 * stop and dialog helpers act on the ScreenDashboardViewModel that the caller passes in.
 */
package com.sydetia.sevpn

import android.content.Context
import android.content.Intent
import com.android.billingclient.api.Purchase
import com.sydetia.security.Crypto
import com.sydetia.sevpn.ui.ext.ListServersData

/**
 * expireVpnSession treats only STOP as not running; any other value lets it stop the VPN.
 */
enum class ConnectionStatus { STOP, CONNECTING }

enum class VpnPendingAction { NONE, MAIN, SHARE }

sealed class VpnAction {
    data class VpnPrepare(val intent: Intent) : VpnAction()
}

data class ScreenHistoryData(val server: ListServersData, val time: Long, val id: String)

/** The session time ran out: the VPN stops as on disconnect and the user is told. */
fun expireVpnSession(model: ScreenDashboardViewModel, context: Context) {
    /**
     * Returning early when already stopped means a late expiry neither stops twice nor shows the
     * toast.
     */
    if (model.connectionStatus == ConnectionStatus.STOP) return
    model.requestStopVpn(context)
    model.showDialogToast("Your VPN session time is over, so the VPN was disconnected. Connect again to start a new session.")
}

/** Sends the connect note to the backend, in the form that ShareStartPublisher uses. */
suspend fun sendConnectLog(context: Context, model: ScreenDashboardViewModel, proto: String) {
    // The answer is not read; when the request fails it just returns an empty string and nothing
    // else happens.
    Utils.requestUrlX(
        Crypto.encryptAes("magicnum=1&" + Utils.getParams(context) + "&note=CONNECT&server=${model.selectHostname}&endpoint=${model.selectEndpoint}&proto=$proto").replace("+", "CRYPTO")
    )
}

/**
 * A new publisher is built on each call over config and context, and its publish result is
 * returned.
 */
suspend fun shareStartPublic(config: String, context: Context) = ShareStartPublisher(config, context).publish()

/**
 * Wraps enc in a new PurchaseUrlDecryptor and returns what decrypt gives.
 */
suspend fun postNote(enc: String) = PurchaseUrlDecryptor(enc).decrypt()

/**
 * Mind the order: message comes before title, here and in the PurchaseResultDialog constructor,
 * and the dialog is invoked as soon as it is built.
 */
fun notifyPending(model: ScreenDashboardViewModel, message: String, title: String) = PurchaseResultDialog(model, message, title).invoke()

/**
 * Sends a purchase to the backend as the pending note is sent. Only the backend's confirmation
 * ("CONFIRMED") stores the order id and the zero-ads term that [isZeroAds] reads.
 */
suspend fun postPurchase(context: Context, state: String, json: String, sku: String, token: String, orderId: String?, days: Int, purchase: Purchase, model: ScreenDashboardViewModel) {
    val enc = Crypto.encryptAes("magicnum=2&${Utils.getParams(context)}&note=IAP-$state&orderjson=$json&ordersku=$sku&ordertoken=$token&orderid=$orderId&orderdays=$days&orderstate=$state").replace("+", "CRYPTO")
    // Only an answer that decrypts to exactly CONFIRMED counts; anything else goes to the
    // not-confirmed dialog and changes no preference.
    if (Crypto.decryptAes(Utils.requestUrlX(enc)) == "CONFIRMED") {
        Utils.savePrefs(context, "DATA-ORDERID", orderId ?: "")
        // The stored value is an end time in Unix seconds: for days = 30 it is now plus 2,592,000.
        // Because days * 86_400L is computed as a Long, large day counts can't overflow Int.
        Utils.savePrefs(context, "DATA-ZEROADS", (System.currentTimeMillis() / 1000L + days * 86_400L).toString())
        model.orderId = orderId ?: ""
        notifyPending(model, "Your code $orderId is active: ads are removed for $days days.", "Payment Complete")
    }
    else {
        notifyPending(model, "The purchase could not be confirmed, so ads stay. If you were charged, contact us with your order ID $orderId.", "Payment Not Confirmed")
    }
}

/** True only while a remove-ads code that the backend confirmed is in force. */
fun isZeroAds(context: Context): Boolean =
    (Utils.loadPrefs(context, "DATA-ZEROADS").toLongOrNull() ?: 0L) > System.currentTimeMillis() / 1000L
