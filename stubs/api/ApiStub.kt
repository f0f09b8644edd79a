/*
 * Stand-in for the app's API server (stubs/api): a small HTTP server on 127.0.0.1, started in-process
 * by the tests and by the start (stubs/tv). It serves every endpoint the app calls from
 * catalogue.json beside it and keeps sessions, history, watchlist, likes, comments, play settings
 * and bug reports in memory. It is not the real service; its billing always answers unpaid.
 */
package stubs.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater
import org.json.JSONArray
import org.json.JSONObject

class ApiStub private constructor(private val server: HttpServer) {
    val port: Int get() = server.address.port
    val root: String get() = "http://127.0.0.1:$port"
    val apiBase: String get() = "$root/api"

    val catalogue: JSONObject = JSONObject(
        ApiStub::class.java.getResourceAsStream("/catalogue.json")!!.readBytes().toString(Charsets.UTF_8)
    )
    val titles: List<JSONObject> = catalogue.getJSONArray("titles").objects()

    /** In-memory state. */
    val bugReports = CopyOnWriteArrayList<JSONObject>()
    val sessions = ConcurrentHashMap<String, Long>()
    val easyLogins = ConcurrentHashMap<String, EasyLogin>()
    val playSettings = ConcurrentHashMap<Long, JSONObject>()
    /** Watch history per user id, newest first: one entry per title or episode, with its objectID and progress. */
    val history = ConcurrentHashMap<Long, CopyOnWriteArrayList<JSONObject>>()
    /** Each user's watchlist, newest first (post ids), which GET /watchlist lists. */
    val watchlists = ConcurrentHashMap<Long, CopyOnWriteArrayList<Long>>()
    /** Each user's vote per title (post id to 1 for like, -1 for dislike), kept by POST /likePost. */
    val votes = ConcurrentHashMap<Long, ConcurrentHashMap<Long, Int>>()
    /** Subscribers' user ids: none unless a test puts one in, so billing answers unpaid. */
    val paidUsers: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    /** The app version the server offers (catalogue "update"). */
    var update: JSONObject = catalogue.getJSONObject("update")

    private val routes = ConcurrentHashMap<String, (Call) -> Reply>()

    init {
        route("GET", "/bootstrap") { Reply.json(JSONObject().put("apiBase", apiBase)) }
        route("GET", "/img") { call -> Reply(200, solidPng(call.path.substringAfterLast('/')), "image/png") }
        route("GET", "/api/home") { Reply.json(JSONObject().put("home_widgets", homeWidgets())) }
        route("POST", "/api/bugReport") { call ->
            bugReports += call.json()
            Reply.json(JSONObject().put("ok", true))
        }
        // Each area's endpoints (stubs/api/*Routes.kt), one line each:
        searchRoutes()
        singleRoutes()
        accountRoutes()
        purchaseRoutes()
        updateRoutes()
        gridRoutes()
        libraryRoutes()
        playerRoutes()
        server.createContext("/") { exchange -> serve(exchange) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "api-stub").apply { isDaemon = true } }
        server.start()
    }

    /** Routes match on method and path; a path under a registered one (/img/x.png under /img) falls back to it. */
    fun route(method: String, path: String, handler: (Call) -> Reply) {
        routes["$method $path"] = handler
    }

    fun stop() = server.stop(0)

    fun title(id: Long): JSONObject? = titles.firstOrNull { it.getLong("id") == id }

    /** The user a request's session headers name, or null when they name no live session. */
    fun sessionUser(call: Call): JSONObject? {
        val token = call.header("x-fk-session") ?: return null
        val userId = call.header("x-fk-user-id")?.toLongOrNull() ?: return null
        if (sessions[token] != userId) return null
        return catalogue.getJSONArray("users").objects().firstOrNull { it.getLong("id") == userId }
    }

    fun requireUser(call: Call): JSONObject =
        sessionUser(call) ?: throw HttpError(401, "نشست شما معتبر نیست؛ دوباره وارد شوید")

    /**
     * Titles that match the app's query parameters: post_type (post, series or any) and
     * meta_key[i] / meta_value[i] pairs compared by "compare" (like: the field contains the value,
     * eq: equals it), sorted by order (newest, imdb, ...).
     */
    fun query(params: Map<String, String>, order: String?): List<JSONObject> {
        val type = params["post_type"]?.takeIf { it.isNotBlank() && it != "any" }
        val like = params["compare"] != "eq"
        val metas = params.keys.filter { it.startsWith("meta_key") }.mapNotNull { key ->
            val value = params[key.replace("meta_key", "meta_value")] ?: return@mapNotNull null
            params.getValue(key) to value
        }
        val found = titles.filter { t ->
            (type == null || t.optString("post_type") == type) && metas.all { (key, value) ->
                val field = t.optString(key)
                if (like) field.contains(value) else field == value
            }
        }
        return sort(found, order)
    }

    fun sort(list: List<JSONObject>, order: String?): List<JSONObject> = when (order) {
        "imdb", "imdb_rate" -> list.sortedByDescending { it.optString("imdb_rate").toDoubleOrNull() ?: 0.0 }
        "imdb_vote" -> list.sortedByDescending { it.optString("imdb_vote").toLongOrNull() ?: 0L }
        "filmkio_vote" -> list.sortedByDescending { it.optInt("likedCount") }
        "modified" -> list.sortedByDescending { it.optString("modified").ifEmpty { it.optString("added") } }
        else -> list.sortedByDescending { it.optString("added") }
    }

    /** A title as the app's lists read it: the catalogue fields with postID and the art addresses. */
    fun item(t: JSONObject): JSONObject {
        val id = t.getLong("id")
        val out = JSONObject(t.toString())
        out.remove("seasons")
        out.remove("comments")
        out.put("postID", id)
            .put("thumbnail", "$root/img/poster-$id.png")
            .put("bg", "$root/img/wall-$id.png")
            .put("wallpaper", "$root/img/wall-$id.png")
            .put("vote", t.optString("imdb_vote"))
        latestEpisode(t)?.let { (season, part) -> out.put("season", season.toString()).put("part", part.toString()) }
        return out
    }

    /** Season and part of a series' last episode. */
    fun latestEpisode(t: JSONObject): Pair<Int, Int>? {
        val season = t.optJSONArray("seasons")?.objects()?.lastOrNull() ?: return null
        val episode = season.getJSONArray("episodes").objects().lastOrNull() ?: return null
        return season.getInt("season") to episode.getInt("part")
    }

    private fun homeWidgets(): JSONArray = JSONArray().apply {
        catalogue.getJSONArray("home").objects().forEach { w ->
            val widget = JSONObject().put("type", w.getString("type"))
            w.optString("title").takeIf { it.isNotEmpty() }?.let { widget.put("title", it) }
            w.optString("text").takeIf { it.isNotEmpty() }?.let { widget.put("text", it) }
            w.optJSONObject("query")?.let { q ->
                val params = flatParams(q)
                val items = query(params, w.optString("order")).take(w.optInt("limit", 10))
                widget.put("data", JSONArray(items.map(::item)))
                widget.put("s_params", q)
            }
            put(widget)
        }
    }

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val call = Call(exchange)
            val handler = routes["${call.method} ${call.path}"]
                ?: routes["${call.method} ${call.path.substringBeforeLast('/')}"]
                ?: throw HttpError(404, "یافت نشد")
            handler(call)
        } catch (e: HttpError) {
            Reply.json(JSONObject().put("ok", false).put("message", e.message), e.status)
        } catch (e: Exception) {
            Reply.json(JSONObject().put("ok", false).put("message", e.toString()), 500)
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        exchange.responseBody.use { it.write(reply.bytes) }
    }

    companion object {
        fun start(port: Int): ApiStub = ApiStub(HttpServer.create(InetSocketAddress("127.0.0.1", port), 0))

        /** {"k": "v", "list": ["a", "b"]} -> k=v, list[0]=a, list[1]=b: the form the app sends. */
        fun flatParams(obj: JSONObject): Map<String, String> = buildMap {
            obj.keys().forEach { key ->
                when (val value = obj.get(key)) {
                    is JSONArray -> for (i in 0 until value.length()) put("$key[$i]", value.getString(i))
                    else -> put(key, value.toString())
                }
            }
        }

        /** A one-colour 16x9 PNG whose colour follows the name, as placeholder art. */
        fun solidPng(name: String): ByteArray {
            val w = 32
            val h = 18
            val rgb = name.hashCode().let { intArrayOf(64 + (it and 0x7F), 64 + (it shr 8 and 0x7F), 64 + (it shr 16 and 0x7F)) }
            val raw = ByteArrayOutputStream()
            repeat(h) {
                raw.write(0)
                repeat(w) { rgb.forEach(raw::write) }
            }
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            fun chunk(type: String, data: ByteArray) {
                val crc = CRC32().apply { update(type.toByteArray()); update(data) }
                out.write(int32(data.size)); out.write(type.toByteArray()); out.write(data); out.write(int32(crc.value.toInt()))
            }
            chunk("IHDR", int32(w) + int32(h) + byteArrayOf(8, 2, 0, 0, 0))
            val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
            val buf = ByteArray(4096)
            val z = ByteArrayOutputStream()
            while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf))
            chunk("IDAT", z.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }

        private fun int32(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    }
}

class HttpError(val status: Int, message: String) : Exception(message)

class Reply(val status: Int, val bytes: ByteArray, val type: String) {
    companion object {
        fun json(body: Any, status: Int = 200) = Reply(status, body.toString().toByteArray(), "application/json; charset=utf-8")
    }
}

/** One request: its method, path, query parameters, headers and body. */
class Call(exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath.trimEnd('/')
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { part ->
            URLDecoder.decode(part.substringBefore('='), "UTF-8") to URLDecoder.decode(part.substringAfter('=', ""), "UTF-8")
        }
    val body: String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
    private val headers = exchange.requestHeaders

    fun header(name: String): String? = headers.getFirst(name)?.takeIf { it.isNotBlank() }

    fun json(): JSONObject = if (body.isBlank()) JSONObject() else JSONObject(body)
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
