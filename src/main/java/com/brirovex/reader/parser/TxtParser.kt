/*
 * Converts a local plain-text novel into a UTF-8 copy and a list of chapters given as byte ranges
 * in that copy. parse decodes the source line by line with the given or detected charset, writes
 * each line plus a newline to output, and starts a new chapter whenever isHeading accepts a
 * trimmed line. The local emitChapter closes the current range, both at headings and when a
 * chapter grows past the segment limits. Untitled ranges are named only after reading ends, and
 * progress follows source bytes consumed.
 */
package com.brirovex.reader.parser

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.nio.charset.Charset
import kotlin.io.nameWithoutExtension
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * TXT 本地小说解析器。
 *
 * 按行流式读取源文件，逐行（每行后跟换行）以 UTF-8 写入 output，并按章节标题切分。
 *
 * 返回的章节为字节区间；最终写入目标为 UTF-8。章节过长时按 [MAX_SEGMENT_CHARS] / [HARD_SEGMENT_CHARS] 切段。
 */
object TxtParser {

    // 切段阈值：每段字符数下限（累计 ≥ 此值后遇到空行即切段）。
    private const val MAX_SEGMENT_CHARS = 6000
    // 硬切上限：累计 ≥ 此值时不等空行强制切段
    private const val HARD_SEGMENT_CHARS = 9000
    // 进度回调粒度（字节）
    private const val PROGRESS_STEP = 1024 * 1024L

    private val headingRegex = Regex(
        pattern = "^(第[0-9０-９零〇一二两三四五六七八九十百千万]+[章回节卷集部篇]|chapter\\s*[0-9]+)(.*)$",
        options = setOf(RegexOption.IGNORE_CASE),
    )

    private val badEnding = charArrayOf('。', '．', '.', '！', '!', '？', '?', '…', '；', ';', '，', ',', '、', '”', '」', '』', '"')

    private val headingForbidden = charArrayOf('“', '”', '"', '「', '」', '：', ':', '；', ';', '！', '!', '？', '?')

    /**
     * A line ending in sentence punctuation counts only if it ends in a full stop and the text
     * before it is a short numbered marker plus a short suffix with no quotes, colons or
     * exclamation or question marks. For example, "第十章 归来。" gives the suffix "归来" and passes. Any
     * other line must match the pattern as a whole.
     */
    internal fun isHeading(line: String): Boolean {
        if (line.isEmpty() || line.length > 48) return false
        val trimmed = line.trimEnd()
        val last = trimmed.last()
        if (last in badEnding) {
            if (last != '\u3002' && last != '\uff0e' && last != '.') return false
            val rsubstr = trimmed.dropLast(1).trimEnd()
            val md = headingRegex.find(rsubstr) ?: return false
            // The suffix is the text after the numbered marker, with separators such as colons or
            // dashes removed from its start.
            val after = rsubstr.substring((md.groups[1]?.range?.last?.plus(1)) ?: return false)
                .trim().trimStart(*charArrayOf(':', '：', '、', '.', '．', '·', '-', '—', '_'))
            if (rsubstr.length > 24) return false
            if (after.length > 16) return false
            if (after.any { it in headingForbidden }) return false
            val commaCount = after.count { it == '\uff0c' || it == ',' || it == '\u3001' }
            // Commas are tolerated only in suffixes of at most 12 characters.
            return commaCount <= 0 || after.length <= 12
        }
        return headingRegex.matches(trimmed)
    }

    /** 清理章节标题末尾的标点/分隔符 */
    internal fun cleanTitle(raw: String): String = raw.trimEnd(*charArrayOf(':', '：', '、', ',', '，', '.', '．', '。', '·', '-', '—', '_', '~', '～', ' ', '\u3000', '\t'))

    suspend fun parse(
        source: File,
        output: File,
        charsetOverride: Charset? = null,
        onProgress: (Float) -> Unit = {},
    ): ParsedTxt = withContext(Dispatchers.IO) {
        val charset = charsetOverride ?: CharsetDetector.detect(source)
        // The length is raised to at least 1, so an empty file does not divide by zero.
        val totalBytes = source.length().coerceAtLeast(1L)

        val chapters = ArrayList<ParsedChapter>(256)

        var bookTitle: String? = null
        var chapterTitle: String? = null
        var part = 0
        // 当前段起始偏移（字节，输出文件中的坐标）
        var chapterStart = 0L
        // 当前段已累计字符数（写入 out 的字符数）
        var charCount = 0
        // 写入 out 的总字节数（即输出文件长度）
        var bytesWritten = 0L
        var firstLine = true
        var lastEmitted = 0L

        // A range is kept only if it is non-empty and either titled or holding counted text; the
        // start and count always move on. For a titled chapter, part then increases, so a chapter
        // split twice yields "第一章", "第一章1" and "第一章2".
        fun emitChapter(endByte: Long) {
            if (endByte > chapterStart && (chapterTitle != null || charCount > 0)) {
                val t = when {
                    chapterTitle == null -> ""
                    part == 0 -> chapterTitle!!
                    else -> "$chapterTitle$part"
                }
                chapters += ParsedChapter(t, chapterStart, endByte)
            }
            chapterStart = endByte
            charCount = 0
            if (chapterTitle != null) part++
        }

        output.outputStream().buffered(64 * 1024).use { out ->
            val counting = CountingInputStream(source.inputStream().buffered(64 * 1024))
            val reader = BufferedReader(InputStreamReader(counting, charset), 64 * 1024)
            reader.useLines { lines ->
                onProgress(0f)
                lines.forEach { rawLine ->
                    val line = rawLine.removePrefix("\uFEFF")
                    val trimmed = line.trim()

                    // The first line may become the book title, yet it is still written and
                    // checked for a heading like any other line.
                    if (firstLine) {
                        firstLine = false
                        if (trimmed.isNotEmpty() && !isHeading(trimmed) && trimmed.length <= 32) {
                            bookTitle = cleanTitle(trimmed)
                        }
                    }

                    // The previous range closes before the heading is written, so the heading line
                    // opens its own chapter.
                    if (isHeading(trimmed)) {
                        emitChapter(bytesWritten)
                        chapterTitle = cleanTitle(trimmed)
                        part = 0
                        chapterStart = bytesWritten
                        charCount = 0
                    }

                    // 写入内容：每行后跟 '\n'（含空行）
                    val bytes = line.toByteArray(Charsets.UTF_8)
                    out.write(bytes)
                    out.write('\n'.code)

                    val addedBytes = bytes.size + 1
                    bytesWritten += addedBytes
                    // charCount counts UTF-16 chars plus the newline, not bytes.
                    charCount += line.length + 1

                    // 累计 ≥ MAX 字符后遇空行切段；≥ HARD 时强制切
                    if (charCount >= MAX_SEGMENT_CHARS && (trimmed.isEmpty() || charCount >= HARD_SEGMENT_CHARS)) {
                        emitChapter(bytesWritten)
                    }

                    val read = counting.bytesRead
                    if (read - lastEmitted >= PROGRESS_STEP) {
                        lastEmitted = read
                        // Progress stays below 1 until the final call after reading ends.
                        onProgress((read.toFloat() / totalBytes).coerceIn(0f, 0.99f))
                    }
                }
            }
        }

        // This closes the trailing range after the last line.
        emitChapter(bytesWritten)
        onProgress(1f)

        // 无标题段使用的默认标题
        val defaultTitle = if (chapters.any { it.title.isNotEmpty() }) "前言" else "正文"

        val finalChapters = if (chapters.isEmpty()) {
            // With no ranges, a single chapter spans the whole output, even if the output is zero
            // bytes long.
            listOf(ParsedChapter(defaultTitle, 0, bytesWritten))
        } else {
            // Numbering restarts after each titled chapter, so consecutive untitled ranges become
            // "前言", "前言1" and so on.
            var partNum = 0
            chapters.map { chapter ->
                if (chapter.title.isNotEmpty()) {
                    partNum = 0
                    chapter
                } else {
                    val title = if (partNum == 0) defaultTitle else "$defaultTitle$partNum"
                    partNum++
                    chapter.copy(title = title)
                }
            }
        }

        ParsedTxt(
            title = bookTitle ?: source.nameWithoutExtension,
            chapters = finalChapters,
            charsetName = charset.name(),
            byteSize = bytesWritten,
        )
    }
}
