// Stand-in for the account service that AccountAPI signs in to, which can't be had here: HTTPS on
// this machine, the three calls the app makes, with accounts, tokens and devices kept in memory.
// It serves with the certificate that javax.net.ssl.keyStore names, which the build makes.
package accountservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.wireguard.crypto.KeyPair
import java.net.InetSocketAddress
import java.util.UUID
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class AccountService(private val invitations: Set<String>, port: Int) {
    private val passwords = mutableMapOf<String, String>()
    private val sessions = mutableMapOf<String, String>()
    private val addresses = mutableMapOf<Pair<String, String>, String>()
    private val serverKey = KeyPair()

    init {
        val server = HttpsServer.create(InetSocketAddress("localhost", port), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.createContext("/") { exchange -> exchange.use { respond(it) } }
        server.start()
    }

    private fun respond(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (status, reply) = answer(exchange.requestURI.path, JSONObject(exchange.requestBody.reader().readText()), token)
        val bytes = reply.toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    @Synchronized
    private fun answer(path: String, body: JSONObject, token: String?): Pair<Int, JSONObject> {
        if (path == "/devices") {
            val email = sessions[token] ?: return 401 to JSONObject()
            // The same key of the same account keeps its address; a new key gets the next one.
            val address = addresses.getOrPut(email to body.getString("public_key")) {
                "10.64.0.${addresses.size + 2}/32"
            }
            val configuration = JSONObject()
                .put("addresses", JSONArray().put(address))
                .put("dns", JSONArray().put("10.64.0.1"))
                .put("server_public_key", serverKey.publicKey.toBase64())
                .put("endpoint", "203.0.113.10:51820")
                .put("allowed_ips", JSONArray().put("0.0.0.0/0").put("::/0"))
                .put("persistent_keepalive", 25)
            return 200 to JSONObject().put("state", "active").put("configuration", configuration)
        }
        val email = body.getString("email")
        val password = body.getString("password")
        when (path) {
            "/auth/register" -> {
                if (body.getString("invite") !in invitations || email in passwords) return 403 to JSONObject()
                passwords[email] = password
            }
            "/auth/login" -> if (passwords[email] != password) return 401 to JSONObject()
            else -> return 404 to JSONObject()
        }
        val session = UUID.randomUUID().toString()
        sessions[session] = email
        return 200 to JSONObject().put("token", session)
    }
}
