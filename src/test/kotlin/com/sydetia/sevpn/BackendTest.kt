/*
 * Runs the app's share publisher against a local BackendServer and checks the request the server
 * recorded.
 */
package com.sydetia.sevpn

import com.sydetia.stubs.BackendServer
import kotlinx.coroutines.runBlocking
import org.junit.After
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

    @Test
    fun publishIsRecordedDecrypted() {
        // A long config makes a '+' in the cipher text (sent as "CRYPTO") all but certain.
        val config = "{\"inbounds\":[" + (1..40).joinToString(",") { "{\"port\":${10_000 + it},\"protocol\":\"socks\"}" } + "]}"
        // publish is a suspend call, and runBlocking waits for it to return before the record is
        // read.
        runBlocking { ShareStartPublisher(config, context).publish() }
        // single fails the test unless exactly one request was recorded.
        val record = backend.records.single()
        // The record holds plain text, so the config must come back byte for byte, followed by the
        // publisher's separator.
        assertTrue(record.startsWith("magicnum=7&" + Utils.getParams(context) + "&note=PUBLISH&publish=$config${ShareStartPublisher.separator}"))
    }
}
