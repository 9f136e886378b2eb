/*
 * Holds only the last started session; stop clears it.
 */
package com.sydetia.stubs

/**
 * Stand-in for the native tunnel engines (OpenVPN, V2Ray, SSTP), which can't run on this host.
 * It takes the configuration that Utils built and keeps the running session; nothing is tunnelled.
 */
object TunnelEngine {
    data class Session(val engine: String, val config: String)

    @Volatile
    var current: Session? = null
        private set

    fun start(engine: String, config: String) {
        current = Session(engine, config)
    }

    fun stop() {
        current = null
    }
}
