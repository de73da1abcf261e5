// Stand-in for the notices server, which can't be had here: a small HTTPS server on 127.0.0.1:443 for
// GET /api/v1/notices/device/new. A device that its caller lists in [devices] gets 200 and its current
// notice ids, newest first; anything else gets 401. The key and certificate are the test JVM's trust
// store (stubs/notices.p12); stubs/hosts maps notices.example here.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class NoticesServer : AutoCloseable {
    /** Each known device's token and its notice ids, newest first. */
    val devices = ConcurrentHashMap<String, List<String>>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, password)
        // Inside Robolectric the first provider is Conscrypt, whose TLS server works there.
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/api/v1/notices/device/new") { exchange ->
            val authorization = exchange.requestHeaders.getFirst("Authorization").orEmpty()
            val ids = devices[authorization.removePrefix("Notice ")]
                ?.takeIf { exchange.requestMethod == "GET" && authorization.startsWith("Notice ") }
            if (ids == null) {
                exchange.sendResponseHeaders(401, -1)
            } else {
                val body = ids.joinToString(",", "{\"ids\":[", "]}") { "\"$it\"" }.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
