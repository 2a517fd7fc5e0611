/*
 * Builds the files that the import and reader tests use. It writes TXT files in any charset, with
 * optional bytes in front of the text, and EPUB 2 and EPUB 3 archives made from inline XML strings
 * through zip. epub3 gives a nav table of contents and a cover-image item. epub2 gives an ncx that
 * leaves out one chapter, a percent-encoded href and a meta-named cover. Every chapter comes from
 * chapter(n), so the tests can predict both the titles and the text.
 */
package com.brirovex.reader

import java.io.File
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Writes the books the tests import. */
object SampleBooks {
    /**
     * A title line and an author's note come first, then a blank line, then three headed chapters
     * of three indented paragraphs each. The tests expect the part before the first heading to
     * become 前言.
     */
    val novel = buildString {
        append("山河旧梦\n作者的话：写给夜里读书的人。\n\n")
        for ((n, name) in listOf("一" to "初见", "二" to "远行", "三" to "归来")) {
            append("第${n}章 $name\n")
            repeat(3) { append("　　这是第${n}章的第${it + 1}段，风从山谷里吹来，灯火一盏一盏地亮了。\n") }
        }
    }

    /**
     * The bom bytes are written ahead of the encoded text. The default adds nothing.
     */
    fun txt(dir: File, name: String, text: String = novel, charset: Charset = Charsets.UTF_8, bom: ByteArray = ByteArray(0)) =
        File(dir, name).apply { writeBytes(bom + text.toByteArray(charset)) }

    /**
     * Wraps a body in a minimal XHTML document with the given head title.
     */
    private fun xhtml(title: String, body: String) =
        """<?xml version="1.0" encoding="utf-8"?><html xmlns="http://www.w3.org/1999/xhtml"><head><title>$title</title></head><body>$body</body></html>"""

    /**
     * Each chapter is an h1 of the form 第n章 标题n followed by three paragraphs. The &amp;, &lt; and
     * &gt; entities let tests check that they are decoded.
     */
    private fun chapter(n: Int) = xhtml("c$n", "<h1>第${n}章 标题$n</h1>" +
        (1..3).joinToString("") { "<p>第${n}章第${it}段&amp;正文，&lt;风&gt;吹过。</p>" })

    /** EPUB 3: nav document, three chapters, a cover-image item. */
    fun epub3(dir: File, name: String) = zip(File(dir, name), mapOf(
        "META-INF/container.xml" to container("OEBPS/content.opf"),
        "OEBPS/content.opf" to """<?xml version="1.0" encoding="utf-8"?>
            <package xmlns="http://www.idpf.org/2007/opf" version="3.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/">
            <dc:title>星海札记</dc:title><dc:creator>林舟</dc:creator></metadata>
            <manifest><item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>
            <item id="cover" href="images/cover.png" media-type="image/png" properties="cover-image"/>
            <item id="c1" href="text/c1.xhtml" media-type="application/xhtml+xml"/>
            <item id="c2" href="text/c2.xhtml" media-type="application/xhtml+xml"/>
            <item id="c3" href="text/c3.xhtml" media-type="application/xhtml+xml"/></manifest>
            <spine><itemref idref="c1"/><itemref idref="c2"/><itemref idref="c3"/></spine></package>""",
        "OEBPS/nav.xhtml" to xhtml("目录", """<nav epub:type="toc"><ol>
            <li><a href="text/c1.xhtml">启程</a></li><li><a href="text/c2.xhtml#s">星门</a></li>
            <li><a href="text/c3.xhtml">归航</a></li></ol></nav>"""),
        "OEBPS/text/c1.xhtml" to chapter(1), "OEBPS/text/c2.xhtml" to chapter(2), "OEBPS/text/c3.xhtml" to chapter(3),
    ), mapOf("OEBPS/images/cover.png" to PNG))

    /** EPUB 2: ncx table of contents that leaves out the second chapter, whose href is percent-encoded, a <meta name="cover">. */
    fun epub2(dir: File, name: String) = zip(File(dir, name), mapOf(
        "META-INF/container.xml" to container("content.opf"),
        "content.opf" to """<?xml version="1.0" encoding="utf-8"?>
            <package xmlns="http://www.idpf.org/2007/opf" version="2.0"><metadata xmlns:dc="http://purl.org/dc/elements/1.1/">
            <dc:title>旧城</dc:title><dc:creator>许言</dc:creator><meta name="cover" content="cov"/></metadata>
            <manifest><item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>
            <item id="cov" href="cover.jpg" media-type="image/jpeg"/>
            <item id="a" href="a.html" media-type="application/xhtml+xml"/>
            <item id="b" href="%E7%AB%A0%20b.html" media-type="application/xhtml+xml"/></manifest>
            <spine toc="ncx"><itemref idref="a"/><itemref idref="b"/></spine></package>""",
        "toc.ncx" to """<?xml version="1.0" encoding="utf-8"?><ncx xmlns="http://www.daisy.org/z3986/2005/ncx/"><navMap>
            <navPoint id="p1"><navLabel><text>城门</text></navLabel><content src="a.html"/></navPoint></navMap></ncx>""",
        "a.html" to chapter(1), "章 b.html" to chapter(2),
    ), mapOf("cover.jpg" to PNG))

    /**
     * Points the container's single rootfile at the given OPF path.
     */
    fun container(opf: String) = """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
        <rootfiles><rootfile full-path="$opf" media-type="application/oebps-package+xml"/></rootfiles></container>"""

    /**
     * Text entries are stored as UTF-8 bytes and written first, then the binaries. Map order sets
     * the entry order, and a binary with the same path as a text replaces that text.
     */
    fun zip(file: File, texts: Map<String, String>, binaries: Map<String, ByteArray> = emptyMap()) = file.apply {
        // use closes the stream, which finishes the archive.
        ZipOutputStream(outputStream()).use { z ->
            (texts.mapValues { it.value.toByteArray() } + binaries).forEach { (path, bytes) ->
                z.putNextEntry(ZipEntry(path)); z.write(bytes); z.closeEntry()
            }
        }
    }

    /** A 1×1 PNG: the cover picture. */
    private val PNG = java.util.Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")
}
