package com.sydetia.sevpn

import android.content.Intent
import android.net.VpnService
import android.webkit.WebView

internal fun DashboardActivity.loadHomePage(wbMainLoadHomePage: WebView) {
    wbMainLoadHomePage.loadUrl("https://ipasn.com/ip/")
    loadAds()
    // VpnService.prepare returns null once the user has approved this app's VPN, otherwise a
    // consent Intent.
    if (VpnService.prepare(applicationContext) != null) {
        val vpnIntent: Intent? =
            VpnService.prepare(applicationContext)
        startActivityForResult(vpnIntent, 0)
        // The connect waits for the user's answer to the consent (request 0).
        return
    }
    startVpnService(VpnAction.ACTION_CONNECT)
}
