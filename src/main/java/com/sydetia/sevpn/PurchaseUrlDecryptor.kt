/*
 * Passes the string to Utils.requestUrlX and AES-decrypts what it returns.
 */
package com.sydetia.sevpn

import com.sydetia.security.Crypto

class PurchaseUrlDecryptor(private val encrypted: String) {
    suspend fun decrypt() {
        Crypto.decryptAes(
            Utils.requestUrlX(encrypted)
        )
    }
}
