/*
 * Turns an EPUB zip into a title, author, optional cover bytes and a list of plain-text chapters.
 * parse reads META-INF/container.xml to find the OPF path, and parseOpf collects the metadata,
 * manifest and spine. Each spine document is then read from the zip, stripped by htmlToText, and
 * named from the table of contents, its first heading or a running number. Every entry lookup
 * relies on resolvePath to turn relative hrefs into zip entry names, and TOC matching relies on
 * normalizeKey. All of parse runs on the IO dispatcher inside one ZipFile that use closes whether
 * parse returns or throws.
 */
package com.brirovex.reader.parser

import android.net.Uri
import android.text.Html
import android.util.Xml
import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

/**
 * EPUB：读取 container → opf → spine → 按阅读顺序抽取纯文本。
 *
 * 目录：按 OPF 里声明的 nav（EPUB3）/ ncx（EPUB2）抽取章节名与 href，
 * 按 href 对应到 spine 章节。
 *
 * 封面：从 OPF manifest 解析封面图，随结果带回。
 *
 * 这里只剥标签出纯文本，不做 HTML 渲染。
 */
object EpubParser {
    /** 封面大小上限（12MB）。 */
    private const val MAX_COVER_SIZE = 12 * 1024 * 1024

    /**
     * Throws IOException when container.xml, its OPF path, the OPF entry or any readable text is
     * missing.
     */
    suspend fun parse(file: File): ParsedEpub = withContext(Dispatchers.IO) {
        ZipFile(file).use { zip ->
            val container = zip.getEntry("META-INF/container.xml")
                ?: throw IOException("不是有效的 EPUB：缺少 container.xml")
            val container_xml = zip.getInputStream(container).use { it.readBytes() }
                .toString(Charsets.UTF_8)
            val opfPath = parseContainer(container_xml)
                ?: throw IOException("不是有效的 EPUB：container.xml 未指明 OPF 文件")
            val opf = zip.getEntry(opfPath)
                ?: throw IOException("EPUB 内部文件缺失：$opfPath")
            val opfXml = zip.getInputStream(opf).use { it.readBytes() }.toString(Charsets.UTF_8)
            val parsed = parseOpf(opfXml)
            // The OPF's folder without a trailing slash, so "OEBPS/content.opf" gives "OEBPS" and
            // a root-level OPF gives "", which resolvePath treats as no base.
            val opfDir = opfPath.substringBeforeLast('/', "")

            // 目录：resolve nav/ncx 后拿到的是「归一化 path → 标题」。
            val tocByPath = readToc(zip, parsed, opfDir).associate { (k, v) -> normalizeKey(k) to v }

            val chapters = ArrayList<ParsedEpubChapter>()
            // Holds every spine id whose manifest item exists, even if its zip entry is missing or
            // its text is blank, so the fallback pass below never reads those items again.
            val seen = LinkedHashSet<String>()
            for (id in parsed.spine) {
                val item = parsed.manifest[id] ?: continue
                seen += id
                val entryPath = resolvePath(opfDir, item.href)
                val entry = zip.getEntry(entryPath) ?: continue
                val html = zip.getInputStream(entry).use { it.readBytes() }.toString(Charsets.UTF_8)
                val text = htmlToText(html)
                if (text.isNotBlank()) {
                    // Looks up the resolved zip path first, then the raw href, then the first
                    // heading. The last resort is the 1-based count of kept chapters: "3" when two
                    // are already in the list.
                    val name = tocByPath[normalizeKey(entryPath)]
                        ?: tocByPath[normalizeKey(item.href)]
                        ?: firstHeading(html)
                        ?: "${chapters.size + 1}"
                    chapters += ParsedEpubChapter(name, item.href, text)
                }
            }
            // Runs only when no spine document produced text. The manifest is a LinkedHashMap, so
            // the walk follows the OPF declaration order. Items whose media type lacks "html",
            // such as images and CSS, are skipped.
            if (chapters.isEmpty()) {
                // 兜底：spine 没读出章节时，按 manifest 顺序读其余 html 文件。
                parsed.manifest.forEach { (id, item) ->
                    if (id in seen || !item.mediaType.contains("html")) return@forEach
                    zip.getEntry(resolvePath(opfDir, item.href))?.let { entry ->
                        val html = zip.getInputStream(entry).use { it.readBytes() }
                            .toString(Charsets.UTF_8)
                        val text = htmlToText(html)
                        if (text.isNotBlank()) {
                            val name = tocByPath[normalizeKey(item.href)]
                                ?: "${chapters.size + 1}"
                            chapters += ParsedEpubChapter(name, item.href, text)
                        }
                    }
                }
            }
            if (chapters.isEmpty()) {
                throw IOException("EPUB 中没有可阅读的文本内容")
            }

            val cover = readCover(zip, parsed, opfDir)
            // With no cover, the bytes are null and the extension still defaults to "jpg".
            ParsedEpub(parsed.title, parsed.author, cover?.first, cover?.second ?: "jpg", chapters)
        }
    }

    /**
     * Returns the first non-blank full-path of any rootfile element, or null. A blank attribute is
     * passed over, so a later rootfile can still supply the path.
     */
    internal fun parseContainer(xml: String): String? {
        val p = Xml.newPullParser()
        p.setInput(xml.reader())
        var ev = p.eventType
        while (ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG && p.localTag() == "rootfile") {
                p.getAttributeValue(null, "full-path")?.let { if (it.isNotBlank()) return it }
            }
            ev = p.next()
        }
        return null
    }

    /**
     * Lowercases the name and drops any prefix, so "dc:title" and "opf:item" match as "title" and
     * "item".
     */
    private fun XmlPullParser.localTag(): String = name.lowercase().substringAfterLast(':')

    internal fun parseOpf(xml: String): OpfData {
        val p = Xml.newPullParser()
        // Namespace processing is off, so prefixed names such as "dc:creator" arrive whole and
        // localTag strips the prefix.
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        p.setInput(xml.reader())
        var title = ""
        var author = ""
        val manifest = LinkedHashMap<String, ManifestItem>()
        val spine = ArrayList<String>()
        var tocId: String? = null
        var coverMetaId: String? = null

        var ev = p.eventType
        while (ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG) {
                // Only the first non-blank title and creator are kept. A repeated item id replaces
                // the earlier entry. The itemref order becomes the reading order, with duplicates
                // kept.
                when (p.localTag()) {
                    "title" -> if (title.isBlank()) title = p.safeText()
                    "creator" -> if (author.isBlank()) author = p.safeText()
                    "meta" -> if (p.getAttributeValue(null, "name") == "cover") {
                        coverMetaId = p.getAttributeValue(null, "content")
                    }
                    "item" -> {
                        val id = p.getAttributeValue(null, "id")
                        val href = p.getAttributeValue(null, "href")
                        if (!id.isNullOrBlank() && !href.isNullOrBlank()) {
                            manifest[id] = ManifestItem(
                                href,
                                p.getAttributeValue(null, "media-type").orEmpty(),
                                p.getAttributeValue(null, "properties").orEmpty(),
                            )
                        }
                    }
                    "itemref" -> p.getAttributeValue(null, "idref")?.let { spine += it }
                    "spine" -> tocId = p.getAttributeValue(null, "toc")
                }
            }
            ev = p.next()
        }

        return OpfData(title, author, manifest, spine, tocId, coverMetaId)
    }

    /**
     * nextText fails when an element holds child elements; that case yields "", so the caller's
     * blank check lets a later element fill the value.
     */
    private fun XmlPullParser.safeText(): String = runCatching { nextText().trim() }.getOrDefault("")

    /**
     * 解析目录，返回 (zip 内目标路径, 章节标题)。
     * 优先 EPUB3 nav；没有再退到 EPUB2 ncx；都没有返回空。
     */
    internal fun readToc(zip: ZipFile, data: OpfData, opfDir: String): List<Pair<String, String>> {
        // EPUB3：manifest 里 properties 含 "nav" 的文档。
        data.manifest.values.firstOrNull { item ->
            item.properties.split(*charArrayOf(' ')).any { it == "nav" }
        }?.let { navItem ->
            val navPath = resolvePath(opfDir, navItem.href)
            // If the nav entry is missing or yields no links, control falls through to the ncx
            // branch.
            zip.getEntry(navPath)?.let { entry ->
                val html = zip.getInputStream(entry).use { it.readBytes() }.toString(Charsets.UTF_8)
                val navDir = navPath.substringBeforeLast('/', "")
                // Nav hrefs are relative to the nav document's folder, not the OPF's. For example,
                // nav "OEBPS/nav/toc.xhtml" with "../text/c1.xhtml" gives "OEBPS/text/c1.xhtml".
                // Fragments are dropped, so anchors within one file collapse to a single path.
                val parsed = parseNav(html).map { (href, title) -> resolvePath(navDir, href) to title }
                // Keeps the first title per path, so a file listed under several anchors is named
                // after its first entry.
                if (parsed.isNotEmpty()) return parsed.distinctBy { it.first }
            }
        }
        // EPUB2：spine 的 toc 属性 → ncx。
        val ncxItem = data.tocId?.let { id -> data.manifest[id] }
            ?: data.manifest.values.firstOrNull { it.mediaType.contains("ncx") }
        if (ncxItem != null) {
            val ncxPath = resolvePath(opfDir, ncxItem.href)
            zip.getEntry(ncxPath)?.let { entry ->
                val xml = zip.getInputStream(entry).use { it.readBytes() }.toString(Charsets.UTF_8)
                val ncxDir = ncxPath.substringBeforeLast('/', "")
                // Returns even when the list is empty, and repeated paths are not removed here;
                // associate in parse keeps the last title for each key.
                return parseNcx(xml).map { (href, title) -> resolvePath(ncxDir, href) to title }
            }
        }
        return emptyList()
    }

    /** EPUB3 nav.xhtml：取 <nav epub:type="toc"> 内的 <a href>…</a>。 */
    private fun parseNav(html: String): List<Pair<String, String>> {
        // When no toc nav is found, the whole document is scanned for links. Only double-quoted
        // attribute values match.
        val navBlock = Regex("""(?is)<nav[^>]*epub:type\s*=\s*"toc"[^>]*>(.*?)</nav>""")
            .find(html)?.groupValues?.get(1)
            ?: html
        return Regex("""(?is)<a[^>]*href\s*=\s*"([^"]+)"[^>]*>(.*?)</a>""")
            .findAll(navBlock)
            .mapNotNull { m ->
                val href = m.groupValues[1].substringBefore('#')
                // fromHtml drops nested tags and decodes entities inside the link text.
                val title = Html.fromHtml(m.groupValues[2], Html.FROM_HTML_MODE_LEGACY).toString().trim()
                if (href.isNotBlank() && title.isNotBlank()) href to title else null
            }
            .toList()
    }

    /** EPUB2 ncx：navPoint 的 navLabel/text + content[src]，按出现顺序成对。 */
    private fun parseNcx(xml: String): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        val p = Xml.newPullParser()
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        p.setInput(xml.reader())
        // Holds the latest navLabel text until the next content tag pairs it with a src. It is
        // cleared after each content tag, so each title is used at most once, and a content tag
        // with no text before it is dropped.
        var pendingTitle: String? = null
        var ev = p.eventType
        while (ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG) {
                when (p.localTag()) {
                    "text" -> pendingTitle = p.safeText()
                    "content" -> {
                        val src = p.getAttributeValue(null, "src")
                        if (!src.isNullOrBlank() && !pendingTitle.isNullOrBlank()) {
                            out += src to pendingTitle!!
                        }
                        pendingTitle = null
                    }
                }
            }
            ev = p.next()
        }
        return out
    }

    /** 从 OPF manifest 解析封面（cover-image 属性 / meta name=cover / 首张图片兜底），返回 字节 + 扩展名。 */
    internal fun readCover(
        zip: ZipFile,
        data: OpfData,
        opfDir: String,
    ): Pair<ByteArray, String>? {
        // Tries the first item whose properties include "cover-image", then the EPUB2 meta cover
        // id, then the first image in the manifest; if none exists there is no cover.
        val item = data.manifest.values.firstOrNull { "cover-image" in it.properties.split(*charArrayOf(' ')) }
            ?: data.coverMetaId?.let { data.manifest[it] }
            ?: data.manifest.values.firstOrNull { it.mediaType.startsWith("image/") }
            ?: return null
        val entry = zip.getEntry(resolvePath(opfDir, item.href)) ?: return null
        // The declared entry size is checked before any bytes are read, so oversized covers are
        // never loaded.
        if (entry.size > MAX_COVER_SIZE) return null
        val bytes = zip.getInputStream(entry).use { it.readBytes() }
        if (bytes.isEmpty()) return null
        val mt = item.mediaType
        // Derives the extension from a substring of the media type: "image/png" gives "png", and
        // "image/jpeg" or an empty type gives "jpg".
        val ext = when {
            "png" in mt -> "png"
            "webp" in mt -> "webp"
            "gif" in mt -> "gif"
            else -> "jpg"
        }
        return bytes to ext
    }

    internal fun firstHeading(html: String): String? {
        val raw = Regex("""(?is)<h[1-6][^>]*>(.*?)</h[1-6]>""")
            .find(html)?.groupValues?.get(1)
            ?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString().trim() }
            ?: return null
        // Blank headings and headings over 60 characters return null, so they are never used as
        // chapter names.
        return raw.takeIf { it.isNotBlank() && it.length <= 60 }
    }

    internal fun htmlToText(html: String): String {
        var s = html
        // Removes these blocks together with their content, because fromHtml would otherwise keep
        // text such as the head title. The backreference requires the matching closing tag.
        s = s.replace(Regex("""(?is)<(head|script|style|svg)[^>]*>.*?</\1>"""), " ")
        s = s.replace(Regex("""\r\n?"""), "\n")
        // Turns block closing tags into newlines before conversion, so paragraphs stay on separate
        // lines in the result.
        s = s.replace(Regex("""(?i)</(p|div|h[1-6]|li|blockquote|tr|section)>"""), "\n")
        // Removes images first so fromHtml inserts no object-replacement character into the text.
        s = s.replace(Regex("""(?i)<img[^>]*>"""), "")
        s = Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString()
        // 去掉空行，保留段落感。
        return s.replace('\u00a0', ' ')
            .lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")
    }

    /** 目录匹配用的键：解码 + 小写。 */
    internal fun normalizeKey(path: String): String =
        URLDecoder.decode(path, "UTF-8").lowercase()

    /**
     * Drops any fragment and query, decodes percent escapes, then walks the segments. Empty and
     * "." segments are ignored, and ".." pops one segment but never climbs above the zip root.
     * Example: base "OEBPS/text" with "../img/a%201.jpg#x" gives "OEBPS/img/a 1.jpg".
     */
    internal fun resolvePath(baseDir: String, href: String): String {
        // Hrefs are URLs ("章%201.xhtml"), while zip entries hold the plain name ("章 1.xhtml").
        val clean = Uri.decode(href.substringBefore('#').substringBefore('?'))
        val parts = ArrayList<String>()
        if (baseDir.isNotBlank()) parts += baseDir.split(*charArrayOf('/')).filter { it.isNotEmpty() }
        for (seg in clean.split(*charArrayOf('/'))) {
            when (seg) {
                "", "." -> Unit
                ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.lastIndex)
                else -> parts += seg
            }
        }
        return parts.joinToString("/")
    }
}
