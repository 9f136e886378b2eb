// Plain stand-in for the app's backend, which can't be had: tests and runs start it on 127.0.0.1.
package com.sydetia.stubs

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sydetia.security.Crypto
import java.io.File
import java.net.InetSocketAddress

/**
 * A local HTTP server that decrypts each query (a POST body, see Crypto), records it and answers
 * encrypted by magicnum: 3 the server list from [serversFile], 4 the client's info (the address the
 * query came from, with the country, ASN and organisation that [clientsFile] gives it), 1 and 7 "OK",
 * 2 "REFUSED" (like a licence server, it never confirms a purchase).
 */
class BackendServer(private val port: Int, private val serversFile: File = File("stubs/servers.json"), private val clientsFile: File = File("stubs/clients.json")) {
    private val log = mutableListOf<String>()
    private var server: HttpServer? = null

    /** Each decrypted query, in order of arrival. */
    val records: List<String>
        get() = synchronized(log) { log.toList() }

    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange -> exchange.use { answer(it) } }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val query = Crypto.decryptAes(exchange.requestBody.readBytes().decodeToString())
        if (query.isNotEmpty()) {
            synchronized(log) { log += query }
            println("backend: $query")
        }
        val answer = when (query.substringBefore("&")) {
            "magicnum=3" -> serversFile.readText()
            "magicnum=4" -> client(exchange.remoteAddress.address.hostAddress)
            "magicnum=2" -> "REFUSED"
            "magicnum=1", "magicnum=7" -> "OK"
            else -> null
        }
        if (answer == null) {
            exchange.sendResponseHeaders(400, -1)
            return
        }
        val body = Crypto.encryptAes(answer).toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** {"IP": [address], "CC": ..., "ASN": ..., "ASO": ...}, the last three from the lookup table when it holds [address]. */
    private fun client(address: String): String {
        val table: Map<String, Map<String, String>> = Gson().fromJson(clientsFile.readText(), object : TypeToken<Map<String, Map<String, String>>>() {}.type)
        return Gson().toJson(table[address].orEmpty() + ("IP" to address))
    }
}

/** Runs the stand-in by hand: args[0] is the port (18787 when absent). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 18787
    BackendServer(port).start()
    println("backend: listening on http://127.0.0.1:$port/")
}
