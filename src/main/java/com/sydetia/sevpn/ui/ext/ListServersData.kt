package com.sydetia.sevpn.ui.ext

/** One VPN server, as the backend lists it and as SELECT-SERVER stores it (JSON). */
data class ListServersData(
    val cc: String = "",
    val description: String = "",
    val dualstack: String = "",
    val endpoint: String = "",
    val extra: String = "",
    val hostname: String = "",
    val id: String = "",
    val ipv4: String = "",
    val ipv6: String = "",
    val latency: String = "",
    val location: String = "",
    val score: String = "",
    val speed: String = "",
    val tcp: Boolean = false,
    val tport: String = "",
    val type: String = "",
    val udp: Boolean = false,
    val uport: String = "",
)
