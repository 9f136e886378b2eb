/*
 * Gathers the app's shared helpers: one private preference store, navigation, key and id
 * generators, device addresses, the backend request, latency probes, and the tunnel start and stop
 * calls. Every backend exchange in the other files goes through requestUrlX, which posts to
 * backendUrl and turns any failure into an empty string. The three start methods each build a
 * settings map, add the stored routing choices, and hand it to TunnelEngine as JSON together with
 * a protocol name. forceStopVpn ends the tunnel through the same engine.
 */
package com.sydetia.sevpn

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.navigation.NavController
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sydetia.stubs.TunnelEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

object Utils {
    /**
     * All keys share this one private preferences file.
     */
    private const val PREFS = "sevpn"

    /** The backend's address: the system property "sevpn.backend" (runs and tests point it at this machine). */
    val backendUrl: String get() = System.getProperty("sevpn.backend", "")

    /**
     * A missing key yields default; the store holds only strings, so flags are compared against
     * "true".
     */
    fun loadPrefs(context: Context, key: String, default: String = ""): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null) ?: default

    fun savePrefs(context: Context, key: String, value: String) {
        // apply writes to disk in the background, but the new value can be read back at once from
        // the same preferences.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    /** Opens [route]; with [clearCurrent] the current screen leaves the back stack. */
    fun navigateToScreen(navController: NavController, route: String, clearCurrent: Boolean = false) {
        // Read before navigating, because afterwards the current destination is the new route.
        val current = navController.currentDestination?.route
        navController.navigate(route) {
            launchSingleTop = true
            // launchSingleTop avoids stacking a second copy of a route that is already on top.
            // With clearCurrent, the screen being left is popped as well.
            if (clearCurrent && current != null) popUpTo(current) { inclusive = true }
        }
    }

    fun findActivity(context: Context): Activity? {
        var c: Context? = context
        // Walks down the wrapper chain; an application or service context ends in null.
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    /** The flag drawable of country [cc] ("flag_jp"), or the unknown flag. */
    fun getFlag(context: Context, cc: String): Int =
        context.resources.getIdentifier("flag_${cc.lowercase()}", "drawable", context.packageName).takeIf { it != 0 } ?: R.drawable.flag_unknown

    fun generateUUID(): String = UUID.randomUUID().toString()

    /**
     * Returns 16 independent decimal digits as text, so leading zeros are kept.
     */
    fun generateSecureNum(): String = SecureRandom().let { random -> (1..16).map { random.nextInt(10) }.joinToString("") }

    /** A Base64 key of the size that a Shadowsocks 2022 [method] needs: 16 bytes for aes-128, else 32. */
    fun generateShadowsocks2022Key(method: String): String =
        Base64.getEncoder().encodeToString(ByteArray(if (method.contains("aes-128")) 16 else 32).also { SecureRandom().nextBytes(it) })

    /**
     * Returns 8 random bytes as 16 lower-case hex characters; %02x prints a negative byte as its
     * two unsigned digits.
     */
    fun generateShortIds(): String = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** An X25519 pair (private, public), each raw 32 bytes in URL-safe Base64 without padding. */
    fun generateCurve25519(): Pair<String, String> {
        val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        // The standard encoded forms end with the raw 32 key bytes, so the last 32 are taken; each
        // key encodes to 43 characters.
        val raw = { encoded: ByteArray -> Base64.getUrlEncoder().withoutPadding().encodeToString(encoded.copyOfRange(encoded.size - 32, encoded.size)) }
        return raw(pair.private.encoded) to raw(pair.public.encoded)
    }

    /** The app's identifying query parameters. */
    fun getParams(context: Context): String {
        // The device id is made once and then reused from preferences in every later request.
        val device = loadPrefs(context, "DATA-DEVICEID").ifEmpty { generateUUID().also { savePrefs(context, "DATA-DEVICEID", it) } }
        return "package=${context.packageName}&device=$device&sdk=${Build.VERSION.SDK_INT}"
    }

    /** This device's addresses (IPv4 only with [ipv4Only]), loopback left out, joined by ",". */
    fun getIpAddresses(ipv4Only: Boolean): String = try {
        // Any failure while listing interfaces gives an empty string.
        NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .filter { !it.isLoopbackAddress && (!ipv4Only || it is Inet4Address) }
            .joinToString(",") { it.hostAddress ?: "" }
    }
    catch (_: Exception) {
        ""
    }

    /** Sends [query] to the backend and returns its answer, "" when it can't be reached. */
    suspend fun requestUrlX(query: String): String = withContext(Dispatchers.IO) {
        try {
            // An empty backendUrl makes URL throw, and the catch turns that into "".
            val connection = URL(backendUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 10_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            // The body is the raw query text; no content type is set.
            connection.outputStream.use { it.write(query.toByteArray()) }
            // HttpURLConnection throws when reading an error status, so a non-success answer also
            // yields "".
            connection.inputStream.bufferedReader().use { it.readText() }
        }
        catch (_: Exception) {
            ""
        }
    }

    /** Latency in ms of one attempt to reach host:port over TCP or UDP, or "999" when it fails. */
    fun ping(host: String, port: Int, proto: String): String = try {
        // Timing starts before the address is built, and InetSocketAddress resolves the host name,
        // so the name lookup counts toward the latency.
        val start = System.nanoTime()
        if (proto == "TCP") {
            Socket().use { it.connect(InetSocketAddress(host, port), 2_000) }
        }
        else {
            // Over UDP a result counts only when something answers the one-byte packet within 2 s;
            // silence times out and yields "999".
            DatagramSocket().use {
                it.soTimeout = 2_000
                it.connect(InetSocketAddress(host, port))
                it.send(DatagramPacket(byteArrayOf(0), 1))
                it.receive(DatagramPacket(ByteArray(512), 512))
            }
        }
        ((System.nanoTime() - start) / 1_000_000L).toString()
    }
    catch (_: Exception) {
        "999"
    }

    /** The routing that connect saved (DATA-BYPASSLAN, DATA-BYPASSPRI, DATA-APPFILTER) and the chosen apps. */
    private fun routing(context: Context): Map<String, Any> {
        val appFilter = loadPrefs(context, "DATA-APPFILTER") == "true"
        // Selected apps are read only when the filter is on; stored JSON that parses to null gives
        // an empty list.
        val apps: List<String> = if (appFilter) Gson().fromJson(loadPrefs(context, "DATA-APPFILTER-SELECTED", "[]"), object : TypeToken<List<String>>() {}.type) ?: emptyList() else emptyList()
        return mapOf("bypassLan" to (loadPrefs(context, "DATA-BYPASSLAN") == "true"), "bypassPrivate" to (loadPrefs(context, "DATA-BYPASSPRI") == "true"), "appFilter" to appFilter, "allowedApps" to apps)
    }

    /**
     * Example: customMtu false gives 1500 whatever mtu holds; true with "2" gives 1280, and any
     * other value gives 1400.
     */
    private fun mtu(customMtu: Boolean, mtu: String): Int = if (!customMtu) 1500 else if (mtu == "2") 1280 else 1400

    fun startV2RayVpn(context: Context, hostname: String, endpoint: String, cc: String, customMtu: Boolean, mtu: String, ipv4Only: Boolean, ipv6Only: Boolean, dualstack: String, speed: String, remoteDns: Boolean, dnsResolver: Boolean, boostSpeed: Boolean, config: String, protocol: String) {
        // The port is fixed at 443. mtu "2" both picks 1280 and sets the flag that follows the mtu
        // entry.
        val settings = mapOf("hostname" to hostname, "address" to endpoint, "port" to 443, "cc" to cc, "mtu" to mtu(customMtu, mtu), "cloudflare" to (mtu == "2"),
            "ipv4Only" to ipv4Only, "ipv6Only" to ipv6Only, "dualstack" to dualstack, "speed" to speed, "remoteDns" to remoteDns, "dnsResolver" to dnsResolver,
            "boost" to boostSpeed, "share" to protocol, "config" to config) + routing(context)
        // routing(context) is added last with +, so its keys would win over any same-named key;
        // none clash here.
        TunnelEngine.start("V2RAY", Gson().toJson(settings))
    }

    fun startSstpVpn(context: Context, type: String, hostname: String, endpoint: String, port: String, cc: String, customMtu: Boolean, boostSpeed: Boolean) {
        // SSTP and OpenVPN pass "1" to mtu, so a custom MTU always means 1400 for them.
        val settings = mapOf("type" to type, "hostname" to hostname, "address" to endpoint, "port" to port, "cc" to cc, "mtu" to mtu(customMtu, "1"), "boost" to boostSpeed) + routing(context)
        TunnelEngine.start("SSTP", Gson().toJson(settings))
    }

    fun startOpenVpn(context: Context, type: String, hostname: String, endpoint: String, proto: String, port: String, cc: String, customMtu: Boolean, boostSpeed: Boolean) {
        // remote joins endpoint and port with a space, so endpoint E and port 1194 give "E 1194".
        val settings = mapOf("type" to type, "hostname" to hostname, "remote" to "$endpoint $port", "proto" to proto, "cc" to cc, "mtu" to mtu(customMtu, "1"), "boost" to boostSpeed) + routing(context)
        TunnelEngine.start("OPENVPN", Gson().toJson(settings))
    }

    fun forceStopVpn(context: Context) {
        // One stop call serves all three start methods, since each starts the same TunnelEngine.
        TunnelEngine.stop()
    }
}
