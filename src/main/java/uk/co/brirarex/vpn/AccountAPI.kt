package uk.co.brirarex.vpn

import android.content.Context
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Authenticates, then exchanges the device's public key for a config. The private key is
 * generated and stored here and is never sent to the server.
 */
class AccountAPI(private val context: Context) {

    companion object {
        // One global lock, shared across instances, for the read-then-maybe-write window on
        // the device-key blob (see provision()). See that function's call site comment.
        private val deviceKeyLock = Any()
    }

    private val base = BuildConfig.ACCOUNT_SERVICE_URL.trimEnd('/')
    private val cancelled = AtomicBoolean(false)
    private val connectionLock = Any()
    private var activeConnection: HttpsURLConnection? = null

    fun cancel() {
        cancelled.set(true)
        // Reads the connection under the lock but disconnects outside it, so cancel() never holds
        // the lock while tearing a connection down.
        synchronized(connectionLock) { activeConnection }?.disconnect()
    }

    private fun checkActive() {
        // Thread interruption counts as cancellation too; the flag is never reset, so once
        // cancel() runs every later call on this instance throws.
        if (cancelled.get() || Thread.currentThread().isInterrupted) throw CancellationException()
    }

    private fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        checkActive()
        require(base.startsWith("https://"))
        val connection = URL("$base/$path").openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        // Redirects are not followed, so a 3xx response fails the status check below.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 35_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        try {
            synchronized(connectionLock) {
                // Re-checked under the lock: a cancel() that ran before this point found no
                // connection to disconnect, so only this check stops the request.
                checkActive()
                activeConnection = connection
            }
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = connection.responseCode
            // Any status outside 2xx throws before the body is read.
            require(status in 200..299)
            val text = connection.inputStream.use { it.reader().readText() }
            val json = JSONObject(text)
            // A cancel during the read discards the parsed reply.
            checkActive()
            return json
        } finally {
            synchronized(connectionLock) {
                // Only clears the slot if it still holds this connection.
                if (activeConnection === connection) activeConnection = null
            }
            connection.disconnect()
        }
    }

    fun provision(email: String, password: String, invitation: String): String {
        val normalized = email.trim().lowercase()
        val body = JSONObject().put("email", normalized).put("password", password)
        var endpoint = "auth/login"
        // A blank invitation means login; otherwise register with the trimmed invite.
        if (invitation.isNotBlank()) {
            body.put("invite", invitation.trim())
            endpoint = "auth/register"
        }
        val session = post(endpoint, body)
        checkActive()

        // Scope the keypair to this account on this server, so switching accounts
        // re-provisions instead of POSTing a stale device key the new account doesn't own.
        val identifier = MessageDigest.getInstance("SHA-256")
            .digest("$base|$normalized".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val store = SecureProfileStore(context, "account-$identifier")
        // Two concurrent Connect taps must share one device key: without this
        // process-wide lock, both read "no key yet" before either writes it,
        // and each registers a fresh device for the same account. Only the
        // quick blob read-modify-write needs the lock — never the network calls.
        val keyPair = synchronized(deviceKeyLock) {
            checkActive()
            store.read()?.let { KeyPair(Key.fromBase64(it)) }
                ?: KeyPair().also {
                    // Checked again so a cancelled attempt never stores a new key.
                    checkActive()
                    store.write(it.privateKey.toBase64())
                }
        }

        val request = JSONObject()
            .put("public_key", keyPair.publicKey.toBase64())
            .put("name", "Android")
            .put("platform", "android")
        val device = post("devices", request, session.getString("token"))
        require(device.getString("state") == "active")
        val config = device.getJSONObject("configuration")

        fun list(name: String): String {
            val array = config.getJSONArray(name)
            // ["a", "b"] becomes "a, b".
            return (0 until array.length()).joinToString(", ") { array.getString(it) }
        }

        return buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = ${keyPair.privateKey.toBase64()}")
            appendLine("Address = ${list("addresses")}")
            appendLine("DNS = ${list("dns")}")
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = ${config.getString("server_public_key")}")
            appendLine("Endpoint = ${config.getString("endpoint")}")
            appendLine("AllowedIPs = ${list("allowed_ips")}")
            appendLine("PersistentKeepalive = ${config.getInt("persistent_keepalive")}")
        }
    }
}
