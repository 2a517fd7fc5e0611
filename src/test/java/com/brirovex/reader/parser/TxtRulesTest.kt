/*
 * Pins down the TXT parser's rules for recognising chapter headings, cleaning titles, splitting
 * long chapters and choosing a text encoding. The heading tests call the predicate directly on
 * lists of accepted and rejected lines. The other tests write a source file in a given charset,
 * run the full parse into an output file and check the chapter list against that output's bytes,
 * or call the charset detector on raw byte arrays.
 */
package com.brirovex.reader.parser

import java.io.File
import java.nio.charset.Charset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The rules TXT import rests on: headings, titles, segments and encoding detection. */
class TxtRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun headingsAreShortChapterLinesNotProse() {
        // Short numbered chapter, volume and English chapter lines count as headings, even with
        // one full stop or a colon after the number.
        listOf("第十二章 风雪夜归人", "第3回", "Chapter 12 The Return", "CHAPTER 7", "第一卷", "第一章 开始。", "第一章：归来。")
            .forEach { assertTrue(it, TxtParser.isHeading(it)) }
        // Rejected lines show prose is told apart by question marks, quotes, several clauses,
        // length, a chapter word in mid-sentence, or emptiness.
        listOf("第一次见到他的时候", "他说第一章写得很好", "第二章 谁在敲门？", "第一章 他说：“走吧。”",
            "第一章 春天来了，花开了，鸟儿也回来了。", "第一章 " + "很长".repeat(30), "")
            .forEach { assertFalse(it, TxtParser.isHeading(it)) }
        assertEquals("第一章 开始", TxtParser.cleanTitle("第一章 开始——："))
    }

    /**
     * The override charset, when given, replaces detection; the output file is returned so tests
     * can check chapter offsets against its bytes.
     */
    private fun parse(text: String, charset: Charset = Charsets.UTF_8, override: Charset? = null): Pair<ParsedTxt, File> {
        val source = File(tmp.root, "in.txt").apply { writeBytes(text.toByteArray(charset)) }
        val out = File(tmp.root, "out.txt")
        return runBlocking { TxtParser.parse(source, out, override) } to out
    }

    @Test
    fun longChaptersAreCutIntoNumberedPartsAtBlankLines() {
        // The 24-character sentence repeated 10 times gives 240-character paragraphs; 100 of them
        // make about 24,000 characters, which come out as four parts.
        val para = "这是一段足够长的正文，用来把章节撑到六千字以上。".repeat(10)
        val (parsed, out) = parse("第一章 长\n" + (1..100).joinToString("\n\n") { para } + "\n第二章 短\n一句话。\n")
        assertEquals(listOf("第一章 长", "第一章 长1", "第一章 长2", "第一章 长3", "第二章 短"), parsed.chapters.map { it.title })
        val bytes = out.readBytes()
        // Chapters are byte ranges of the output that touch end to end, and the last ends at the
        // file size, which byteSize also reports.
        parsed.chapters.zipWithNext().forEach { (a, b) -> assertEquals(a.end, b.start) }
        assertEquals(bytes.size.toLong(), parsed.chapters.last().end)
        assertEquals(bytes.size.toLong(), parsed.byteSize)
        // Each cut inside a chapter falls after a blank line.
        parsed.chapters.filter { it.title.last().isDigit() }.forEach { assertEquals("\n\n", String(bytes, it.start.toInt() - 2, 2)) }
    }

    @Test
    fun encodingIsDetectedOrForced() {
        fun detect(bytes: ByteArray) = CharsetDetector.detect(File(tmp.root, "d.txt").apply { writeBytes(bytes) }).name()
        val ascii = "Chapter 1\nplain words in a line\n".repeat(20)
        // Empty input falls back to UTF-8.
        assertEquals("UTF-8", detect(byteArrayOf()))
        assertEquals("UTF-8", detect(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "第一章".toByteArray()))
        // FF FE followed by two zero bytes is read as the UTF-32LE mark, not the UTF-16LE one.
        assertEquals("UTF-32LE", detect(byteArrayOf(0xFF.toByte(), 0xFE.toByte(), 0, 0) + "a".toByteArray(Charset.forName("UTF-32LE"))))
        assertEquals("UTF-16BE", detect(byteArrayOf(0xFE.toByte(), 0xFF.toByte()) + "第一章".toByteArray(Charsets.UTF_16BE)))
        // Without a byte-order mark, UTF-16 text of plain letters is still told apart by byte
        // order.
        assertEquals("UTF-16LE", detect(ascii.toByteArray(Charsets.UTF_16LE)))
        assertEquals("UTF-16BE", detect(ascii.toByteArray(Charsets.UTF_16BE)))
        // A large UTF-8 file whose middle sample starts inside a character is still UTF-8.
        assertEquals("UTF-8", detect(("a" + "中文内容".repeat(30_000)).toByteArray()))
        // ...and one that turns invalid only near its end is not.
        assertEquals("GB18030", detect("中文内容".repeat(30_000).toByteArray() + "结尾".toByteArray(Charset.forName("GB18030"))))

        val text = "第一章 開始\n內容。\n"
        assertEquals(listOf("第一章 開始"), parse(text, Charset.forName("Big5"), Charset.forName("Big5")).first.chapters.map { it.title })
        // With UTF-16LE forced, the leading BOM is kept out of the output, which reads back as the
        // plain text in the default UTF-8.
        val (bom, out) = parse("\uFEFF第一章 开始\n内容\n", Charsets.UTF_16LE, Charsets.UTF_16LE)
        assertEquals("第一章 开始", bom.chapters.single().title)
        assertEquals("第一章 开始\n内容\n", out.readText())
    }
}
