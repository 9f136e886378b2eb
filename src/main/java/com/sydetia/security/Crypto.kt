/*
 * Encrypts and decrypts the text exchanged with the backend using one AES key, which is the
 * SHA-256 digest of a fixed string and so 32 bytes long. Each encryption draws a fresh IV and puts
 * it in front of the cipher text. Decryption splits that IV off again, so any text made by
 * encryptAes decrypts with decryptAes.
 */
package com.sydetia.security

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES (CBC, PKCS5) with Base64 text, the form every query to and answer from the backend takes.
 * The random IV leads the cipher text. In a query a '+' travels as "CRYPTO".
 */
object Crypto {
    private val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("com.sydetia.sevpn".toByteArray()), "AES")

    fun encryptAes(text: String): String {
        // A new 16-byte IV per call, the AES block size, so the same text never gives the same
        // output twice.
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv)) }
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray()))
    }

    /** The plain text, or "" when [text] is no cipher text of this key. */
    fun decryptAes(text: String): String = try {
        val data = Base64.getDecoder().decode(text.trim().replace("CRYPTO", "+"))
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, key, IvParameterSpec(data, 0, 16)) }
        // The bytes after the IV are the cipher text. Input shorter than 16 bytes, bad Base64 or
        // bad padding all throw and end in the catch, which returns "".
        String(cipher.doFinal(data, 16, data.size - 16))
    }
    catch (_: Exception) {
        ""
    }
}
