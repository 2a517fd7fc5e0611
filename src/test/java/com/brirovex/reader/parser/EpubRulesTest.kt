/*
 * Pins down the EPUB parser's helper rules and its fallbacks for incomplete books. The first test
 * calls path resolution, markup-to-text conversion and heading extraction directly with small
 * inputs. The second builds minimal EPUB zips in a temporary folder and runs the full parse,
 * checking the error for a missing OPF and the defaults chosen when the spine, toc attribute,
 * chapter titles, cover and author are missing.
 */
package com.brirovex.reader.parser

import com.brirovex.reader.SampleBooks
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules EPUB import rests on: paths, markup to text, headings and the fallbacks. */
@RunWith(RobolectricTestRunner::class)
class EpubRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun pathsMarkupAndHeadings() {
        // The href is joined to the base folder, ".." climbs out of text, %20 decodes to a space
        // and the #fragment is dropped.
        assertEquals("OEBPS/images/a b.png", EpubParser.resolvePath("OEBPS/text", "../images/a%20b.png#top"))
        assertEquals("a.xhtml", EpubParser.resolvePath("", "./a.xhtml?x=1"))
        // Head, style, script and img produce no text, &nbsp; becomes a plain space, br and
        // paragraph ends become newlines and escaped angle brackets are decoded.
        assertEquals("一 二\na\nb\n<三>", EpubParser.htmlToText(
            "<head><title>T</title><style>p{}</style></head><body><p>一&nbsp;二</p><script>x()</script>" +
                "<p>a<br/>b</p><img src=\"c.png\"/><p>&lt;三&gt;</p></body>"))
        // Inline tags inside the heading are stripped, and the first heading in document order
        // wins even when a higher-level h1 follows.
        assertEquals("第五章", EpubParser.firstHeading("<body><h2 class=\"t\">第<b>五</b>章</h2><h1>后</h1></body>"))
        assertNull(EpubParser.firstHeading("<p>没有标题</p>"))
        // A 61-character heading is rejected and yields null, as if there were none.
        assertNull(EpubParser.firstHeading("<h1>${"长".repeat(61)}</h1>"))
    }

    /**
     * Every book gets the same one-byte p.gif alongside its text entries, so an image is always
     * present for the cover fallback.
     */
    private fun epub(files: Map<String, String>) = File(tmp.root, "b.epub").also { SampleBooks.zip(it, files, mapOf("p.gif" to byteArrayOf(1))) }

    @Test
    fun fallsBackWhenTheBookLeavesThingsOut() {
        val noOpf = epub(mapOf("META-INF/container.xml" to "<container><rootfiles/></container>"))
        val error = runCatching { runBlocking { EpubParser.parse(noOpf) } }.exceptionOrNull()
        // A container with no rootfile stops the parse with an IOException rather than an empty
        // book.
        assertEquals("不是有效的 EPUB：container.xml 未指明 OPF 文件", (error as IOException).message)

        // No spine and no toc attribute: the manifest's pages in order, the ncx found by its media
        // type, the first picture as cover.
        val book = runBlocking { EpubParser.parse(epub(mapOf(
            "META-INF/container.xml" to SampleBooks.container("o.opf"),
            "o.opf" to """<package><metadata><title>无序</title></metadata><manifest>
                <item id="n" href="t.ncx" media-type="application/x-dtbncx+xml"/>
                <item id="g" href="p.gif" media-type="image/gif"/>
                <item id="x" href="x.html" media-type="application/xhtml+xml"/>
                <item id="y" href="y.html" media-type="application/xhtml+xml"/></manifest><spine/></package>""",
            "t.ncx" to """<ncx><navMap><navPoint><navLabel><text>第一页</text></navLabel><content src="x.html#p"/></navPoint></navMap></ncx>""",
            "x.html" to "<p>甲</p>", "y.html" to "<p>乙</p>",
        ))) }
        // The first page takes its title from the ncx entry whose src matches once the fragment is
        // ignored; the second has no entry and is titled by its position, 2.
        assertEquals(listOf("第一页" to "甲", "2" to "乙"), book.chapters.map { it.title to it.content })
        assertEquals("gif", book.coverExtension)
        assertEquals("", book.author)
    }
}
