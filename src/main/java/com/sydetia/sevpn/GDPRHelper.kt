/*
 * Decides whether GDPR applies from the stored client country, reads the stored consent, and lets
 * the dashboard model ask for consent and save the answer before connecting goes on.
 */
package com.sydetia.sevpn

import android.content.Context
import com.sydetia.sevpn.ui.ext.LocalDialogData
import com.sydetia.sevpn.ui.ext.LocalDialogType

/** GDPR state: it applies to users in the EEA (by the stored client country); consent is stored by the app. */
object GDPRHelper {
    private val eea = setOf("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL",
        "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH")

    /**
     * The stored value is uppercased before the check, so "de" counts. An empty or unknown country
     * gives false.
     */
    fun isGDPR(context: Context): Boolean = Utils.loadPrefs(context, "DATA-CLIENTCC").uppercase() in eea

    /**
     * Only the exact string "true" counts as consent.
     */
    fun canShowPersonalizedAds(context: Context): Boolean = Utils.loadPrefs(context, "DATA-GDPR-CONSENT") == "true"
}

/** Asks for personalised-ads consent and stores the answer; once given, connect goes on. */
fun ScreenDashboardViewModel.showDialogConsent(context: Context) {
    // Agree saves "true" and then opens the connect dialog. The dismiss path saves "false" and
    // does not connect.
    localDialogData = LocalDialogData(
        isTypeConfirmStart = true,
        titleConfirm = "Your privacy",
        content = "We and our ad partners use your data to show personalised ads, which keep this app free.<br>Do you agree?",
        buttonCancel = "Decline",
        dialogDismiss = { Utils.savePrefs(context, "DATA-GDPR-CONSENT", "false") },
        buttonConfirm = "Agree",
        onClickConfirm = {
            Utils.savePrefs(context, "DATA-GDPR-CONSENT", "true")
            showConnectDialog(context)
        },
        type = LocalDialogType.CONFIRM
    )
}
