// Stand-in for the app's server (the BFF): a small HTTP server on this machine that answers the requests the app
// makes, computing each answer from the JSON files of a data folder.
package bffserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The data folder holds `menu.json`, `jobAds.json`, `frontpages/<id>.json`, `articles/<id>.json`,
 * `services/<id>.json`; any other file under it is served as it is (podcast episode lists, audio, images).
 * Files are read at each request, so changed data shows at the next request. In JSON, `{{server}}/` stands for
 * this server's [url]. The Spreaker API's `episodes/<id>` is answered from the shows in `podcasts/<show>.json`, and
 * `silence/<seconds>.wav` is a silent WAV of that length.
 */
class BffServer(private val dataDir: File, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    }

    /** The base URL the app is pointed at, e.g. http://127.0.0.1:43210/. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): BffServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.trim('/')
        val query = parameters(exchange.requestURI.rawQuery)
        val body: String? = when {
            path == "capi/menu" -> read("menu.json")
            path == "capi/jobAds" -> read("jobAds.json") ?: "[]"
            path == "capi/frontpagesMap" -> map("frontpages", query["frontpageId"].orEmpty())
            path == "capi/articlesMap" -> map("articles", query["articleId"].orEmpty())
            path == "capi/service" -> query["serviceId"]?.firstOrNull()?.let { read("services/${file(it)}.json") }
            path == "search" -> search(query["query"]?.firstOrNull().orEmpty(), query["offset"]?.firstOrNull(), query["rows"]?.firstOrNull())
            path.startsWith("search/") -> path.removePrefix("search/").split('/').let { s ->
                search(decode(s[0]), s.getOrNull(1), s.getOrNull(2))
            }
            path.startsWith("episodes/") -> episode(path.removePrefix("episodes/"))
            else -> null
        }
        if (body != null) return respond(exchange, 200, "application/json", body.toByteArray())
        Regex("silence/(\\d+)\\.wav").matchEntire(path)?.let { return respond(exchange, 200, "audio/wav", silence(it.groupValues[1].toInt())) }
        val file = File(dataDir, decode(path)).canonicalFile
        if (file.isFile && file.path.startsWith(dataDir.canonicalPath)) {
            respond(exchange, 200, contentType(file.name), file.readBytes())
        } else {
            respond(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    /** The requested ids that have a file, as one JSON object keyed by id. */
    private fun map(folder: String, ids: List<String>): String {
        val result = JsonObject()
        ids.forEach { id -> read("$folder/${file(id)}.json")?.let { result.add(id, JsonParser.parseString(it)) } }
        return result.toString()
    }

    /** The articles whose title, teaser or body holds [term], newest first, [rows] at a time from [offset]. */
    private fun search(term: String, offset: String?, rows: String?): String {
        val from = offset?.toIntOrNull() ?: 0
        val count = rows?.toIntOrNull() ?: 30
        val hits = (File(dataDir, "articles").listFiles() ?: emptyArray())
            .filter { it.name.endsWith(".json") }
            .map { JsonParser.parseString(it.readText()).asJsonObject }
            .filter { article ->
                listOf(text(article, "titles"), text(article, "teasers"), string(article, "bodyText"))
                    .any { it?.contains(term, ignoreCase = true) == true }
            }
            .sortedByDescending { it.get("published")?.asLong ?: 0L }
        val docs = JsonArray()
        hits.drop(from).take(count).forEach { article ->
            docs.add(JsonObject().apply {
                addProperty("articleId", string(article, "id"))
                addProperty("title", text(article, "titles"))
                addProperty("teaser", text(article, "teasers"))
                addProperty("homeSectionName", string(article, "displaySectionName"))
                article.get("published")?.let { add("published", it) }
                addProperty("locked", article.get("locked")?.asBoolean ?: false)
            })
        }
        return JsonObject().apply {
            addProperty("numFound", hits.size)
            add("searchDocs", docs)
            if (from + count < hits.size) addProperty("next", "${URLEncoder.encode(term, "UTF-8")}/${from + count}/$count/?")
        }.toString()
    }

    /** The episode [id] of a show in `podcasts/`, as Spreaker answers for one episode. */
    private fun episode(id: String): String? = (File(dataDir, "podcasts").listFiles() ?: emptyArray())
        .filter { it.name.endsWith(".json") }
        .flatMap { JsonParser.parseString(it.readText()).asJsonObject.getAsJsonObject("response").getAsJsonArray("items") }
        .firstOrNull { string(it.asJsonObject, "episode_id") == id }
        ?.let { JsonObject().apply { add("response", JsonObject().apply { add("episode", it) }) }.toString() }

    /** [seconds] of silence as a WAV file: 8 kHz, 16-bit, mono. */
    private fun silence(seconds: Int): ByteArray {
        val size = 16000 * seconds
        return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
            putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            put("data".toByteArray()).putInt(size)
        }.array()
    }

    private fun text(article: JsonObject, name: String): String? =
        article.getAsJsonObject(name)?.let { string(it, "default") ?: string(it, "frontpage") }

    private fun string(json: JsonObject, name: String): String? = json.get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun read(name: String): String? = File(dataDir, name).takeIf { it.isFile }?.readText()

    /** An id as a file name: no path separators. */
    private fun file(id: String) = id.replace('/', '_').replace('\\', '_')

    private fun parameters(rawQuery: String?): Map<String, List<String>> =
        rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map { it.split('=', limit = 2) }
            .groupBy({ decode(it[0]) }, { decode(it.getOrElse(1) { "" }) })

    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")

    private fun contentType(name: String) = when (name.substringAfterLast('.')) {
        "json" -> "application/json"
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        else -> "application/octet-stream"
    }

    private fun respond(exchange: HttpExchange, status: Int, type: String, data: ByteArray) {
        val bytes = if (type == "application/json") String(data).replace("{{server}}/", url).toByteArray() else data
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
