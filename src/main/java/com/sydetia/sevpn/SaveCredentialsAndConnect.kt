/*
 * Suspending extension that writes host, SSL port, user and password into the given editor, then
 * loads the home page on the main dispatcher, which starts the connect or the VPN consent prompt.
 * If writing throws, it resets the connection state, re-enables the six controls and disconnects
 * instead.
 */
package com.sydetia.sevpn

import android.content.SharedPreferences
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.Switch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DashboardActivity.saveCredentialsAndConnect(
    settingsEditor: SharedPreferences.Editor,
    buttonDomains: Button,
    autoMode: CheckBox,
    lookupServer: Switch,
    searchButton: Button,
    openMode: CheckBox,
    sslExpiration: Switch,
    wbMainLoadHomePage: WebView
) {

    try {
        settingsEditor.putString("HOME_HOST", "dns.vpn-service.example")
        settingsEditor.putString("SSL_PORT", "443")
        settingsEditor.putString("HOME_USER", "USER_PLACEHOLDER")
        settingsEditor.putString("HOME_PASS", "PASSWORD_PLACEHOLDER")

        // Because apply() writes to disk asynchronously, a failed disk write does not reach the
        // catch below.
        settingsEditor.apply()
    }
    catch (e: Exception) {
        // Saving failed: reset state, re-enable the controls and disconnect
        dnsmode = 0

        isConnecting = 0

        buttonDomains.isEnabled = true
        autoMode.isEnabled = true
        lookupServer.isEnabled = true
        searchButton.isEnabled = true
        openMode.isEnabled = true
        sslExpiration.isEnabled = true

        startVpnService(VpnAction.ACTION_DISCONNECT)

        return
    }
    // This switches to the main thread because loadHomePage drives a WebView and starts an
    // activity.
    withContext(Dispatchers.Main) {
        loadHomePage(wbMainLoadHomePage)
    }
}
