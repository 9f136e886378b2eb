/*
 * Builds a publish request from the config, the result of Utils.getIpAddresses(true) and the
 * stored share public key, joined by bullet separators, then AES-encrypts it with the app
 * parameters and sends it.
 */
package com.sydetia.sevpn

import android.content.Context

import com.sydetia.security.Crypto

class ShareStartPublisher(
    private val config: String,
    private val context: Context,
) {
    suspend fun publish() {
        // Fields keep a fixed order: config, addresses, then public key.
        response(
            config + separator + Utils.getIpAddresses(true) + separator +
                    Utils.loadPrefs(context, "DATA-SHARE-XTLS-PUBLICKEY")
        )
    }

    // Encrypts the publish request, escapes '+' as "CRYPTO" and sends it.
    private suspend fun response(value: String) {
        Crypto.encryptAes(
            "magicnum=7&" + Utils.getParams(context) + "&note=PUBLISH&publish=$value"
        ).replace("+", "CRYPTO").also { Utils.requestUrlX(it) }
    }

    companion object {
        const val separator = "\u2022"
    }
}
