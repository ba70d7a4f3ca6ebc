// Stand-in for the app's two web services (downloader API and geo lookup): a small local NanoHTTPD server.
package com.example.savefromNew.standin

import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * GET /geo answers a country code (system property `standin.country`, default US).
 * GET /info?url=<page> fetches the page and answers a script calling `parent.sf.videoResult.show(...)` with the media
 * found there: one object per media item (the sources of one video are its qualities), an array when there are several.
 */
class ApiStandInServer @JvmOverloads constructor(port: Int = 0) : NanoHTTPD("localhost", port) {

    fun baseUrl(): String = "http://localhost:$listeningPort/"

    override fun serve(session: IHTTPSession): Response = when (session.uri) {
        "/geo" -> Response(Response.Status.OK, MIME_PLAINTEXT, System.getProperty("standin.country", "US"))
        "/info" -> Response(Response.Status.OK, MIME_HTML, info(session.parms["url"]))
        else -> Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
    }

    private class Source(val url: String, val attrs: Map<String, String>, val fallbackType: String)

    private fun info(pageUrl: String?): String {
        val items = try {
            findMedia(URL(pageUrl ?: ""))
        } catch (e: Exception) {
            null
        } ?: return "<html><body>VideoDownloaderPro does not support downloading from this website</body></html>"
        val result = when (items.size) {
            0 -> """{"error":"The download link not found"}"""
            1 -> items[0]
            else -> items.joinToString(",", "[", "]")
        }
        return "<html><body><script>parent.sf.videoResult.show($result);</script></body></html>"
    }

    /** The page's media items as JSON objects, or null when the page can't be fetched. */
    private fun findMedia(pageUrl: URL): List<String>? {
        if (pageUrl.protocol != "http" && pageUrl.protocol != "https") return null
        val connection = open(pageUrl, "GET", 15000)
        try {
            if (connection.responseCode !in 200..299) return null
            val base = connection.url
            val type = connection.contentType.orEmpty().lowercase()
            if (type.startsWith("video/") || type.startsWith("audio/") || type.startsWith("image/")) {
                return listOf(item("", "", listOf(Source(base.toString(), emptyMap(), type))))
            }
            val charset = Regex("charset=([\\w-]+)").find(type)?.groupValues?.get(1) ?: "UTF-8"
            val html = connection.inputStream.use { input ->
                val page = ByteArrayOutputStream()
                val buffer = ByteArray(16384)
                var n = 0
                while (page.size() < MAX_PAGE && input.read(buffer).also { n = it } != -1) page.write(buffer, 0, n)
                page.toString(charset)
            }
            val title = TITLE.find(html)?.groupValues?.get(1)?.let { decode(it).trim() }.orEmpty()
            val items = ArrayList<String>()
            val used = HashSet<String>()
            for (media in MEDIA.findAll(html)) {
                val tag = media.groupValues[1].lowercase()
                val attrs = attributes(media.groupValues[2])
                val sources = ArrayList<Source>()
                attrs["src"]?.let { src -> resolve(base, src)?.let { sources += Source(it, attrs, tag) } }
                for (source in SOURCE.findAll(media.groupValues[3])) {
                    val sourceAttrs = attributes(source.groupValues[1])
                    val src = sourceAttrs["src"]?.let { resolve(base, it) } ?: continue
                    sources += Source(src, sourceAttrs, sourceAttrs["type"] ?: tag)
                }
                if (sources.isEmpty()) continue
                sources.forEach { used += it.url }
                items += item(title, attrs["poster"]?.let { resolve(base, it) }.orEmpty(), sources)
            }
            for (link in LINK.findAll(html)) {
                val attrs = attributes(link.groupValues[2])
                val href = attrs[if (link.groupValues[1].equals("a", true)) "href" else "src"] ?: continue
                val url = resolve(base, href) ?: continue
                if (extension(url) in FORMATS && used.add(url)) items += item(title, "", listOf(Source(url, attrs, "")))
            }
            return items
        } finally {
            connection.disconnect()
        }
    }

    private fun item(title: String, thumb: String, sources: List<Source>): String {
        val urls = sources.joinToString(",") { source ->
            val quality = source.attrs["data-quality"] ?: source.attrs["label"] ?: source.attrs["size"]
                ?: QUALITY.find(source.url.substringBefore('?').substringAfterLast('/'))?.groupValues?.get(1).orEmpty()
            "{\"url\":${json(source.url)},\"name\":${json(format(source))},\"subname\":${json(quality)}," +
                "\"no_audio\":${"data-no-audio" in source.attrs},\"size\":${size(source.url)}}"
        }
        val name = title.ifEmpty { sources[0].url.substringBefore('?').substringAfterLast('/') }
        return "{\"meta\":{\"title\":${json(name)},\"duration\":\"\"},\"thumb\":${json(thumb)},\"url\":[$urls]}"
    }

    private fun format(source: Source): String = FORMATS[extension(source.url)] ?: source.fallbackType.lowercase().let {
        when {
            "webm" in it -> "WEBM"
            "3gp" in it -> "3GP"
            it.startsWith("audio") -> "MP3"
            it.startsWith("image") || it == "img" -> "JPG"
            else -> "MP4"
        }
    }

    private fun size(url: String): Long = try {
        val connection = open(URL(url), "HEAD", 5000)
        try {
            if (connection.responseCode in 200..299) connection.getHeaderField("Content-Length")?.toLongOrNull() ?: 0 else 0
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        0
    }

    /** Opens [url], following up to 5 redirects (also between http and https). */
    private fun open(url: URL, method: String, timeout: Int): HttpURLConnection {
        var current = url
        repeat(6) {
            val connection = current.openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.requestMethod = method
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) Mobile")
            val location = connection.getHeaderField("Location")
            if (connection.responseCode !in 300..399 || location == null) return connection
            connection.disconnect()
            current = URL(current, location)
        }
        throw IOException("Too many redirects from $url")
    }

    private fun resolve(base: URL, link: String): String? = try {
        URL(base, decode(link).trim()).takeIf { it.protocol == "http" || it.protocol == "https" }?.toString()
    } catch (e: IOException) {
        null
    }

    private fun extension(url: String) = url.substringBefore('#').substringBefore('?').substringAfterLast('/')
        .substringAfterLast('.', "").lowercase()

    private fun attributes(text: String): Map<String, String> =
        ATTRIBUTE.findAll(text).associate { match ->
            match.groupValues[1].lowercase() to decode(match.groupValues.drop(2).firstOrNull { it.isNotEmpty() }.orEmpty())
        }

    private fun decode(text: String): String = ENTITY.replace(text) { match ->
        val entity = match.groupValues[1]
        when {
            entity.startsWith("#x", true) -> entity.substring(2).toIntOrNull(16)?.let { String(Character.toChars(it)) }
            entity.startsWith("#") -> entity.substring(1).toIntOrNull()?.let { String(Character.toChars(it)) }
            else -> NAMED_ENTITIES[entity.lowercase()]
        } ?: match.value
    }

    private fun json(text: String): String = buildString {
        append('"')
        for (ch in text) when {
            ch == '"' -> append("\\\"")
            ch == '\\' -> append("\\\\")
            ch == '<' || ch < ' ' || ch == '\u2028' || ch == '\u2029' -> append("\\u%04x".format(ch.code))
            else -> append(ch)
        }
        append('"')
    }

    private companion object {
        const val MAX_PAGE = 4 * 1024 * 1024
        val FORMATS = mapOf("mp4" to "MP4", "webm" to "WEBM", "3gp" to "3GP", "mp3" to "MP3", "jpg" to "JPG", "jpeg" to "JPG")
        val NAMED_ENTITIES = mapOf("amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ")
        val OPTIONS = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        val TITLE = Regex("<title[^>]*>(.*?)</title\\s*>", OPTIONS)
        val MEDIA = Regex("<(video|audio)\\b([^>]*)>(.*?)</\\1\\s*>", OPTIONS)
        val SOURCE = Regex("<source\\b([^>]*)>", OPTIONS)
        val LINK = Regex("<(a|img)\\b([^>]*)>", OPTIONS)
        val ATTRIBUTE = Regex("([a-z_:][-a-z0-9_:.]*)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'=<>`]+)))?", OPTIONS)
        val QUALITY = Regex("(\\d+)p(?![a-z0-9])", RegexOption.IGNORE_CASE)
        val ENTITY = Regex("&(#x[0-9a-f]+|#\\d+|[a-z]+);", RegexOption.IGNORE_CASE)
    }
}
