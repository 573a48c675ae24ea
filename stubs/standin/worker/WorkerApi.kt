// Stand-in for the calibration worker API (a remote HTTPS server) that WorkerTransport uploads
// to, and for the presigned-URL storage that the module's uploadRecording PUTs to. A small HTTPS
// server on 127.0.0.1 (any free port) with the self-signed certificate worker-standin.p12 beside
// this file (SAN IP:127.0.0.1, password "standin"), which trustRun() makes the JVM's
// HttpsURLConnection trust. It keeps everything it is sent so that a run can compare.
package standin.worker

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class WorkerApi private constructor(
    private val server: HttpsServer,
    private val pool: ExecutorService,
    tokens: Collection<String>,
) : AutoCloseable {

    /** One request as received: header names lower-cased, the query decoded. */
    class Request(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val bodySize: Long,
        val status: Int,
    )

    private class Upload(val key: String, val parts: MutableMap<Int, Pair<String, ByteArray>>)

    /** Access codes accepted as `Authorization: Bearer <code>` on the /v1 routes. */
    val tokens: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet(tokens))

    /** `https://127.0.0.1:<port>`, no trailing slash. */
    val baseUrl: String = "https://127.0.0.1:${server.address.port}"

    private val lock = Any()
    private val objects = LinkedHashMap<String, ByteArray>()
    private val etags = HashMap<String, String>()
    private val uploads = HashMap<String, Upload>()
    private val jobList = ArrayList<JSONObject>()
    private val jobIdList = ArrayList<String>()
    private val log = ArrayList<Request>()
    private val ids = AtomicInteger()

    /** Every request so far, oldest first. */
    val requests: List<Request> get() = synchronized(lock) { log.toList() }

    /** Bodies of the jobs created (POST /v1/jobs), in order. */
    val jobs: List<JSONObject> get() = synchronized(lock) { jobList.toList() }

    /** The job ids answered, in the order of [jobs]. */
    val jobIds: List<String> get() = synchronized(lock) { jobIdList.toList() }

    /** Stored object keys: upload keys for /v1/uploads, the request path for a plain PUT. */
    val keys: Set<String> get() = synchronized(lock) { LinkedHashSet(objects.keys) }

    /** The bytes stored under [key] (an upload key, or a plain PUT's path such as "/bucket/a.mp4"). */
    fun stored(key: String): ByteArray? = synchronized(lock) { objects[key]?.copyOf() }

    /** The ETag answered when [key] was stored (quoted MD5 hex, as S3 does). */
    fun etag(key: String): String? = synchronized(lock) { etags[key] }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun handle(x: HttpExchange) {
        val method = x.requestMethod
        val path = x.requestURI.rawPath
        val query = parseQuery(x.requestURI.rawQuery)
        val headers = x.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
        val body = x.requestBody.use { it.readBytes() }
        val (status, reply, etag) = try {
            route(method, path, query, headers, body)
        } catch (t: Throwable) {
            Triple(400, JSONObject().put("error", t.message ?: "bad request").toString(), null)
        }
        synchronized(lock) { log += Request(method, path, query, headers, body.size.toLong(), status) }
        val bytes = reply.toByteArray()
        if (etag != null) x.responseHeaders.add("ETag", etag)
        if (bytes.isNotEmpty()) x.responseHeaders.add("Content-Type", "application/json")
        x.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) x.responseBody.use { it.write(bytes) }
        x.close()
    }

    private fun route(
        method: String, path: String, q: Map<String, String>, h: Map<String, String>, body: ByteArray,
    ): Triple<Int, String, String?> {
        // A PUT to any path outside /v1 is stored whatever its query holds, so the signature and
        // expiry parameters of a presigned URL are never checked, unlike a presigned-URL store
        // such as S3, which answers 403 when they are missing, wrong or expired.
        if (!path.startsWith("/v1/")) {
            if (method != "PUT") return err(404, "no such route")
            val tag = md5(body)
            synchronized(lock) { objects[path] = body; etags[path] = tag }
            return Triple(200, "", tag)
        }
        val auth = h["authorization"].orEmpty()
        if (!auth.startsWith("Bearer ") || auth.removePrefix("Bearer ") !in tokens) {
            return err(401, "invalid access code")
        }
        return when ("$method $path") {
            "GET /v1/uploads/stat" -> {
                val key = q.need("key")
                val size = synchronized(lock) { objects[key]?.size }
                ok(if (size == null) JSONObject().put("exists", false)
                   else JSONObject().put("exists", true).put("size", size.toLong()))
            }
            "PUT /v1/uploads/small" -> {
                val key = q.need("key")
                val tag = md5(body)
                synchronized(lock) { objects[key] = body; etags[key] = tag }
                Triple(200, JSONObject().put("key", key).put("size", body.size).put("etag", tag).toString(), tag)
            }
            "POST /v1/uploads/create" -> {
                val key = JSONObject(String(body)).getString("key")
                val id = "up-${ids.incrementAndGet()}"
                synchronized(lock) { uploads[id] = Upload(key, HashMap()) }
                ok(JSONObject().put("upload_id", id).put("key", key))
            }
            "PUT /v1/uploads/part" -> {
                val n = q.need("part").toInt()
                val up = synchronized(lock) { uploads[q.need("upload_id")] }
                if (up == null || up.key != q.need("key")) return err(404, "NoSuchUpload")
                if (n < 1) return err(400, "part_rejected")
                val tag = md5(body)
                synchronized(lock) { up.parts[n] = tag to body }
                Triple(200, JSONObject().put("part", n).put("etag", tag).toString(), tag)
            }
            "POST /v1/uploads/complete" -> {
                val j = JSONObject(String(body))
                val id = j.getString("upload_id")
                val up = synchronized(lock) { uploads[id] }
                if (up == null || up.key != j.getString("key")) return err(404, "NoSuchUpload")
                val listed: JSONArray = j.getJSONArray("parts")
                val out = java.io.ByteArrayOutputStream()
                synchronized(lock) {
                    for (i in 0 until listed.length()) {
                        val p = listed.getJSONObject(i)
                        val held = up.parts[p.getInt("part")]
                        if (p.getInt("part") != i + 1 || held == null || held.first != p.getString("etag")) {
                            return err(400, "InvalidPart")
                        }
                        out.write(held.second)
                    }
                    if (listed.length() != up.parts.size) return err(400, "InvalidPart")
                    objects[up.key] = out.toByteArray()
                    etags[up.key] = md5(out.toByteArray())
                    uploads.remove(id)
                }
                ok(JSONObject().put("key", up.key).put("size", out.size()))
            }
            "POST /v1/jobs" -> {
                val j = JSONObject(String(body))
                if (j.optString("device_id").isBlank() || j.optString("session").isBlank()) {
                    return err(400, "device_id and session are required")
                }
                val id = "job-${ids.incrementAndGet()}"
                synchronized(lock) { jobList += j; jobIdList += id }
                ok(JSONObject().put("job_id", id))
            }
            else -> err(404, "no such route")
        }
    }

    private fun ok(j: JSONObject) = Triple(200, j.toString(), null as String?)

    private fun err(code: Int, msg: String) = Triple(code, JSONObject().put("error", msg).toString(), null as String?)

    private fun Map<String, String>.need(name: String): String =
        this[name]?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("missing $name")

    companion object {
        private const val PASSWORD = "standin"
        private const val KEYSTORE = "stubs/standin/worker/worker-standin.p12"
        @Volatile private var context: SSLContext? = null

        /** Starts a server on 127.0.0.1 (a free port) accepting [tokens], and makes the run trust it. */
        fun start(vararg tokens: String): WorkerApi {
            val ctx = trustRun()
            val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.httpsConfigurator = HttpsConfigurator(ctx)
            val threads = AtomicInteger()
            val pool = Executors.newCachedThreadPool { r ->
                Thread(r, "worker-standin-${threads.incrementAndGet()}").apply { isDaemon = true }
            }
            server.executor = pool
            val api = WorkerApi(server, pool, tokens.toList())
            server.createContext("/") { x -> api.handle(x) }
            server.start()
            return api
        }

        /**
         * Makes HttpsURLConnection (whose defaults WorkerTransport and uploadRecording use) trust
         * the stand-in's certificate. Idempotent; returns the server's SSL context.
         */
        @Synchronized
        fun trustRun(): SSLContext {
            context?.let { HttpsURLConnection.setDefaultSSLSocketFactory(it.socketFactory); return it }
            val ks = KeyStore.getInstance("PKCS12")
            keystoreFile().inputStream().use { ks.load(it, PASSWORD.toCharArray()) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASSWORD.toCharArray()) }
            val trusted = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            for (alias in ks.aliases()) trusted.setCertificateEntry(alias, ks.getCertificate(alias))
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
            val ctx = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.socketFactory)
            context = ctx
            return ctx
        }

        private fun keystoreFile(): File {
            val roots = listOfNotNull(System.getProperty("basedir"), System.getProperty("user.dir"))
            return roots.map { File(it, KEYSTORE) }.firstOrNull { it.isFile }
                ?: throw IllegalStateException("$KEYSTORE not found under $roots")
        }

        private fun md5(b: ByteArray): String =
            "\"" + MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) } + "\""

        private fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val i = it.indexOf('=')
                val k = if (i < 0) it else it.substring(0, i)
                val v = if (i < 0) "" else it.substring(i + 1)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
    }
}
