package com.sydetia.sevpn

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sydetia.security.Crypto
import com.sydetia.sevpn.ui.ext.ListServersData
import com.sydetia.stubs.BackendServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What the app relies on from the backend stand-in, asked through the app's own calls. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val backend = BackendServer(18787)
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() = backend.start()

    @After
    fun stop() = backend.stop()

    // A query the app's way: encrypted, '+' sent as "CRYPTO"; the answer decrypted.
    private fun ask(query: String) = runBlocking {
        Crypto.decryptAes(Utils.requestUrlX(Crypto.encryptAes(query).replace("+", "CRYPTO")))
    }

    @Test
    fun publishIsRecordedDecrypted() {
        // A long config makes a '+' in the cipher text (sent as "CRYPTO") all but certain.
        val config = "{\"inbounds\":[" + (1..40).joinToString(",") { "{\"port\":${10_000 + it},\"protocol\":\"socks\"}" } + "]}"
        runBlocking { ShareStartPublisher(config, context).publish() }
        val record = backend.records.single()
        assertTrue(record.startsWith("magicnum=7&" + Utils.getParams(context) + "&note=PUBLISH&publish=$config${ShareStartPublisher.separator}"))
    }

    @Test
    fun serverListIsServedOnThisMachine() {
        val answer = ask("magicnum=3&" + Utils.getParams(context) + "&note=SERVERS")
        val servers: List<ListServersData> = Gson().fromJson(answer, object : TypeToken<List<ListServersData>>() {}.type)
        assertTrue(servers.isNotEmpty())
        assertTrue(servers.all { it.endpoint.startsWith("127.") && it.ipv4.startsWith("127.") && it.cc in listOf("JP", "US", "KR") })
    }

    @Test
    fun purchaseIsRefused() {
        val note = "magicnum=2&" + Utils.getParams(context) + "&note=IAP-PURCHASED&orderid=GPA.1&orderdays=30&orderstate=PURCHASED"
        assertEquals("REFUSED", ask(note))
        assertEquals(listOf(note), backend.records)
    }
}
