/*
 * Imports books from content URIs into app-private storage and the Room database, then serves
 * chapter text, reading progress, keyword search and resegmentation of long TXT chapters.
 * importBook copies the source to a temporary file, rejects duplicates, parses it as EPUB or TXT,
 * renames or converts it to a file named by a random UUID, and inserts the book, its chapters and
 * a zeroed progress row in one transaction. EPUB chapters keep their prepared body in the
 * database, while TXT chapters hold byte ranges into the stored text file that loadChapterText
 * reads on demand. resegmentIfNeeded rewrites those ranges and remaps the progress row, and
 * searchInBook scans text produced by loadChapterText.
 */
package com.brirovex.reader.data.repo

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.room.withTransaction
import com.brirovex.reader.data.db.BrirovexDatabase
import com.brirovex.reader.data.model.BookEntity
import com.brirovex.reader.data.model.BookWithProgress
import com.brirovex.reader.data.model.ChapterEntity
import com.brirovex.reader.data.model.ProgressEntity
import com.brirovex.reader.data.model.SearchHit
import com.brirovex.reader.parser.EpubParser
import com.brirovex.reader.parser.TxtParser
import java.io.File
import java.io.RandomAccessFile
import java.nio.charset.Charset
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Every file written under booksDir and coversDir starts with the book's UUID, which is what the
 * import failure cleanup matches on.
 */
class BookRepository(
    private val context: Context,
    private val db: BrirovexDatabase,
) {
    val books: Flow<List<BookWithProgress>> = db.bookDao().observeBooks()

    /**
     * The directories are created once at construction and the mkdirs result is ignored, so later
     * writes assume they exist.
     */
    private val booksDir = File(context.filesDir, "books").apply { mkdirs() }
    private val coversDir = File(context.filesDir, "covers").apply { mkdirs() }

    /**
     * 导入书籍，全程在 IO 线程执行。
     * @param onProgress 进度回调（0.0~1.0，可能在 IO 线程调用，调用方自行 post 到 UI）
     */
    suspend fun importBook(
        uri: Uri,
        charsetOverride: Charset? = null,
        onProgress: (Float) -> Unit = {},
    ): ImportResult = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        var displayName = "未命名"
        var declaredSize = 0L
        // Lookup failures are swallowed: the name keeps its placeholder and the size stays 0,
        // which later turns off copy progress reporting.
        runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (ni >= 0) displayName = c.getString(ni) ?: displayName
                    val si = c.getColumnIndex(OpenableColumns.SIZE)
                    if (si >= 0 && !c.isNull(si)) declaredSize = c.getLong(si)
                }
            }
        }
        // Example: "a.b.txt" gives baseTitle "a.b" and ext "txt"; a name without a dot keeps the
        // whole name as title and an empty ext.
        val baseTitle = displayName.substringBeforeLast('.').ifBlank { "未命名" }
        val ext = displayName.substringAfterLast('.', "").lowercase()
        val mime = runCatching { resolver.getType(uri) }.getOrNull().orEmpty().lowercase()
        val isEpub = ext == "epub" || ext == "epub3" || mime == "application/epub+zip"
        // A text MIME type only counts when the name has no extension, so "x.pdf" served as
        // text/plain is rejected; EPUB wins when both tests match.
        val isTxt = ext == "txt" || (ext.isEmpty() && mime.startsWith("text/"))
        if (!isEpub && !isTxt) {
            return@withContext ImportResult.Failure(baseTitle, "仅支持 TXT / EPUB 文件")
        }
        val format = if (isEpub) "EPUB" else "TXT"

        // 流式复制到私有目录（256KB 缓冲，不把大文件读进内存）
        val bookId = UUID.randomUUID().toString()
        // The copy uses a neutral ".source" name because the final name, and for TXT a separately
        // written file, is decided only after parsing.
        val tmp = File(booksDir, "$bookId.source")
        try {
            val input = resolver.openInputStream(uri) ?: return@withContext ImportResult.Failure(baseTitle, "无法读取文件")
            input.use { inp ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(256 * 1024)
                    var copied = 0L
                    while (true) {
                        val n = inp.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        copied += n
                        // Copying fills 0 to 0.12 of overall progress; e.g. 5 MB copied of a
                        // declared 10 MB reports 0.06, and the clamp holds if the declared size
                        // understates the stream.
                        if (declaredSize > 0) onProgress(((copied.toFloat() / declaredSize) * 0.12f).coerceIn(0f, 0.12f))
                    }
                }
            }
        } catch (e: Exception) {
            tmp.delete()
            return@withContext ImportResult.Failure(baseTitle, e.message ?: "读取文件失败")
        }

        // The real copied length is preferred; the declared size is used only when the copy came
        // out empty.
        val fileSize = tmp.length().takeIf { it > 0 } ?: declaredSize
        // The duplicate check runs before any parsing, matching on base title and byte size. An
        // EPUB is stored under its metadata title, so it is checked once more under that title.
        val dup = db.bookDao().findDuplicate(baseTitle, fileSize)
        if (dup != null) {
            tmp.delete()
            return@withContext ImportResult.Duplicate(dup.title)
        }
        try {
            val now = System.currentTimeMillis()
            if (isEpub) {
                val parsed = EpubParser.parse(tmp)
                if (parsed.chapters.isEmpty()) {
                    tmp.delete()
                    return@withContext ImportResult.Failure(baseTitle, "EPUB 中没有可阅读内容")
                }
                db.bookDao().findDuplicate(parsed.title.ifBlank { baseTitle }, fileSize)?.let {
                    tmp.delete()
                    return@withContext ImportResult.Duplicate(it.title)
                }
                val epubFile = File(booksDir, "$bookId.epub")
                // Renaming reuses the copied bytes instead of writing a second copy.
                tmp.renameTo(epubFile)
                var coverPath: String? = null
                parsed.coverBytes?.let {
                    val coverFile = File(coversDir, "$bookId.${parsed.coverExtension}")
                    // A failed cover write is tolerated: the book is still imported, just with a
                    // null coverPath.
                    if (runCatching { coverFile.writeBytes(it) }.isSuccess) coverPath = coverFile.absolutePath
                }
                // EPUB chapters get zero offsets and carry their body, so loadChapterText takes
                // its stored-content branch; running prepareBody again there is stable, since the
                // added indent is whitespace that is trimmed and re-added.
                val chapters = parsed.chapters.mapIndexed { i, ch ->
                    ChapterEntity(
                        bookId = bookId, index = i, title = ch.title,
                        startOffset = 0, endOffset = 0,
                        href = ch.href,
                        content = prepareBody(ch.content),
                    )
                }
                val title = parsed.title.ifBlank { baseTitle }
                // For EPUB the size recorded is the renamed file's length, while the TXT branch
                // records the size of the source copy rather than of the written text file.
                val book = BookEntity(
                    id = bookId, title = title, author = parsed.author, format = format,
                    filePath = epubFile.absolutePath, fileSize = epubFile.length(),
                    coverPath = coverPath, charset = null,
                    addedAt = now, lastOpenedAt = now, chapterCount = chapters.size,
                )
                insertBook(book, chapters, now)
                ImportResult.Success(title)
            } else {
                val txtFile = File(booksDir, "$bookId.txt")
                // TxtParser reads the copy and writes txtFile; its 0 to 1 progress maps to 0.12 to
                // 0.98, e.g. 0.5 reports 0.55, and 1 is sent once parsing returns.
                val parsed = TxtParser.parse(tmp, txtFile, charsetOverride) { p -> onProgress(0.12f + p * 0.86f) }
                onProgress(1f)
                tmp.delete() // 删除临时源文件
                if (parsed.chapters.isEmpty() || txtFile.length() == 0L) {
                    txtFile.delete()
                    return@withContext ImportResult.Failure(baseTitle, "文件为空或格式不支持")
                }
                // TXT chapters store only start and end byte offsets, with href and content null,
                // so their text is always read back from txtFile.
                val chapters = parsed.chapters.mapIndexed { i, ch ->
                    ChapterEntity(bookId, i, ch.title, ch.start, ch.end, null, null)
                }
                val book = BookEntity(
                    id = bookId, title = baseTitle, author = "", format = format,
                    filePath = txtFile.absolutePath, fileSize = fileSize,
                    coverPath = null, charset = null,
                    addedAt = now, lastOpenedAt = now, chapterCount = chapters.size,
                )
                insertBook(book, chapters, now)
                ImportResult.Success(baseTitle)
            }
        } catch (e: Exception) {
            // Whatever this import wrote under its id goes with it: copy, book file and cover.
            listOf(booksDir, coversDir).forEach { dir ->
                dir.listFiles { f -> f.name.startsWith(bookId) }?.forEach { it.delete() }
            }
            ImportResult.Failure(baseTitle, e.message ?: "解析失败")
        }
    }

    /**
     * Book, chapters and progress commit together, so no book row exists without chapters; the
     * progress row starts at chapter 0 with updatedAt set to now, so the first updateProgress
     * counts time since import, capped like any other gap.
     */
    private suspend fun insertBook(book: BookEntity, chapters: List<ChapterEntity>, now: Long) {
        db.withTransaction {
            db.bookDao().insert(book)
            db.chapterDao().insertAll(chapters)
            db.progressDao().upsert(
                com.brirovex.reader.data.model.ProgressEntity(book.id, 0, 0, 0f, now, 0L)
            )
        }
    }

    suspend fun getBook(id: String): BookEntity? = db.bookDao().getById(id)
    suspend fun getChapters(bookId: String): List<ChapterEntity> = db.chapterDao().getChapters(bookId)
    suspend fun getProgress(bookId: String): ProgressEntity? = db.progressDao().get(bookId)

    suspend fun deleteBook(id: String): Unit = withContext(Dispatchers.IO) {
        // The row is read before deletion so its file paths are still known once it is gone; files
        // are removed only after the transaction, and delete failures are ignored.
        val b = db.bookDao().getById(id)
        db.withTransaction {
            db.chapterDao().deleteByBook(id)
            db.progressDao().delete(id)
            db.bookDao().delete(id)
        }
        if (b != null) {
            runCatching { File(b.filePath).delete() }
            b.coverPath?.let { runCatching { File(it).delete() } }
        }
    }

    /** 按需读取章节正文（EPUB 取已存正文，TXT 按字节区间读取原文件），去掉章首标题并做排版加工 */
    suspend fun loadChapterText(book: BookEntity, chapter: ChapterEntity): String = withContext(Dispatchers.IO) {
        chapter.content?.let { return@withContext prepareBody(stripHeading(it, chapter.title)) }
        val len = chapter.endOffset - chapter.startOffset
        // An empty or inverted range yields an empty string, which searchInBook skips.
        if (len <= 0) return@withContext ""
        // Ranges longer than MAX_CHAPTER_BYTES return only their first 256 KB; the cap also keeps
        // toInt in range.
        val buf = ByteArray(len.coerceAtMost(MAX_CHAPTER_BYTES).toInt())
        try {
            RandomAccessFile(book.filePath, "r").use { raf ->
                raf.seek(chapter.startOffset)
                // readFully throws if the file holds fewer bytes than the buffer; the catch below
                // turns that and any other read error into an empty string.
                raf.readFully(buf)
            }
        } catch (e: Throwable) {
            return@withContext ""
        }
        // 去掉章首的标题行，避免与标题重复，并做排版加工
        prepareBody(stripHeading(String(buf, Charsets.UTF_8), chapter.title))
    }

    suspend fun updateProgress(bookId: String, chapterIndex: Int, charOffset: Int, percent: Float): Unit =
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            // 累计"实际阅读时长"：相邻两次进度更新的间隔计入，单次封顶 5 分钟。
            val prev = db.progressDao().get(bookId)
            // Example: an update 90 s after the last one adds 90000 ms, one 20 minutes later adds
            // only 300000 ms, and a clock that moved backwards adds 0.
            val delta = if (prev != null) (now - prev.updatedAt).coerceIn(0L, 5 * 60_000L) else 0L
            db.progressDao().upsert(
                ProgressEntity(
                    bookId, chapterIndex, charOffset.coerceAtLeast(0),
                    percent.coerceIn(0f, 1f), now, (prev?.totalReadMs ?: 0L) + delta
                )
            )
            db.bookDao().touch(bookId, now)
        }

    suspend fun searchInBook(book: BookEntity, keyword: String, limit: Int = 120): List<SearchHit> =
        withContext(Dispatchers.IO) {
            if (keyword.isBlank()) return@withContext emptyList()
            val chapters = db.chapterDao().getChapters(book.id)
            val result = ArrayList<SearchHit>()
            for (ch in chapters) {
                // Hit offsets refer to the prepared text (heading stripped, lines indented), not
                // to bytes in the book file.
                val text = loadChapterText(book, ch)
                if (text.isEmpty()) continue
                var idx = text.indexOf(keyword, ignoreCase = true)
                var perChapter = 0
                // At most three hits per chapter and limit overall; each snippet spans 20 chars
                // before to 40 after the match, e.g. a 2-char keyword at index 5 gives chars 0 to
                // 47.
                while (idx >= 0 && perChapter < 3) {
                    val s = (idx - 20).coerceAtLeast(0)
                    val e = (idx + keyword.length + 40).coerceAtMost(text.length)
                    result += SearchHit(ch.index, ch.title, text.substring(s, e).replace('\n', ' '), idx)
                    perChapter++
                    if (result.size >= limit) return@withContext result
                    // The next search starts past the current match, so overlapping matches are
                    // not reported.
                    idx = text.indexOf(keyword, idx + keyword.length, ignoreCase = true)
                }
            }
            result
        }

    /**
     * 正文排版加工：
     * - 每个非空行去掉首尾空白，作为一段，段首缩进两个全角空格，段与段之间用单个 `\n` 分隔。
     * - 丢弃空行（原文里常见的空白行、重复换行）。
     */
    fun prepareBody(text: String): String {
        if (text.isEmpty()) return text
        val out = StringBuilder(text.length + text.length / 16)
        val len = text.length
        var i = 0
        // The loop runs to i == len so text after the last newline is kept; the break below is the
        // only exit once the final line is handled.
        while (i <= len) {
            val lineEnd = text.indexOf('\n', i).let { if (it < 0) len else it }
            // trim 行首尾空白（含全角空格）
            var s = i
            var e = lineEnd
            // Example: "  abc \r\n\n def" becomes two indented paragraphs, "abc" and "def", joined
            // by one newline; the stray \r is trimmed as whitespace.
            while (s < e && text[s].isWhitespace()) s++
            while (e > s && text[e - 1].isWhitespace()) e--
            if (e > s) {
                if (out.isNotEmpty()) out.append('\n')
                out.append("\u3000\u3000").append(text, s, e)
            }
            if (lineEnd >= len) break
            i = lineEnd + 1
        }
        return out.toString()
    }

    /**
     * TXT 书籍的补偿分段：打开书时把超过阈值的章节拆成若干"续"章节并整体替换，
     * 阅读位置按原章节起点字节偏移映射到新章节。没有超长章时直接返回原数据。
     */
    suspend fun resegmentIfNeeded(
        book: BookEntity,
        chapters: List<ChapterEntity>,
        progress: ProgressEntity?,
    ): ResegmentResult = withContext(Dispatchers.IO) {
        if (book.format != "TXT") {
            return@withContext ResegmentResult(chapters, progress)
        }
        // Only TXT books with at least one chapter over 96 KB are rewritten; otherwise the inputs
        // come back unchanged and nothing is written.
        if (chapters.none { it.endOffset - it.startOffset > RESEGMENT_THRESHOLD }) {
            return@withContext ResegmentResult(chapters, progress)
        }
        // Any read failure while splitting returns the original chapters and progress before the
        // database is touched.
        val newChapters = runCatching {
            val out = ArrayList<ChapterEntity>(chapters.size + 64)
            RandomAccessFile(book.filePath, "r").use { raf ->
                for (ch in chapters) {
                    if (ch.endOffset - ch.startOffset <= RESEGMENT_THRESHOLD) {
                        // Every chapter is renumbered to its position in the new list, so indices
                        // stay contiguous after pieces are inserted.
                        out.add(ch.copy(index = out.size))
                    } else {
                        val pieces = splitByteRange(raf, ch.startOffset, ch.endOffset)
                        pieces.forEachIndexed { k, (s, e) ->
                            val title = if (k == 0) ch.title else "${ch.title}（续${k}）"
                            out.add(ChapterEntity(ch.bookId, out.size, title, s, e, ch.href, ch.content))
                        }
                    }
                }
            }
            out
        }.getOrNull()
        if (newChapters.isNullOrEmpty()) {
            return@withContext ResegmentResult(chapters, progress)
        }
        // 把旧 chapterIndex 映射到新索引：按原章节起点字节偏移定位落点
        val oldStart = chapters.getOrNull(progress?.chapterIndex ?: 0)?.startOffset ?: 0L
        val mappedIndex = newChapters
            .indexOfFirst { oldStart >= it.startOffset && oldStart < it.endOffset }
            .coerceAtLeast(0)
        // Replacing chapters and updating the count share a transaction; the progress upsert
        // happens afterwards on its own.
        db.withTransaction {
            db.chapterDao().deleteByBook(book.id)
            db.chapterDao().insertAll(newChapters)
            db.bookDao().update(book.copy(chapterCount = newChapters.size))
        }
        val newProgress = progress?.copy(chapterIndex = mappedIndex, charOffset = 0)
        if (newProgress != null) db.progressDao().upsert(newProgress)
        ResegmentResult(newChapters, newProgress)
    }

    /**
     * 把一个超长字节区间按 ~SEGMENT_TARGET_BYTES 切段，切点尽量落在换行符后（段落边界），
     * 避免把一段正文从中间劈开。
     */
    private fun splitByteRange(raf: RandomAccessFile, start: Long, end: Long): List<Pair<Long, Long>> {
        val ranges = ArrayList<Pair<Long, Long>>(((end - start) / SEGMENT_TARGET_BYTES + 1).toInt().coerceAtLeast(1))
        var cur = start
        while (cur < end) {
            // Example: cur=0, end=100000 gives target 18000; a newline found at 17500 ends the
            // piece at 17501, where the next piece starts.
            var target = (cur + SEGMENT_TARGET_BYTES).coerceAtMost(end)
            if (target < end) {
                // The window starts no earlier than cur+1, so a break point always leaves at least
                // one byte in the piece; it covers at most the 4000 bytes before the target.
                val bp = lastNewlineBefore(raf, (cur + 1).coerceAtLeast(target - SEGMENT_SEARCH_BYTES), target)
                // 在目标点前一小段内找不到换行（如超长无空行段落）时退回硬切
                if (bp != null) target = bp + 1
                // A hard cut steps back off UTF-8 continuation bytes, so it falls between characters.
                else while (target > cur + 1 && raf.run { seek(target); read() } and 0xC0 == 0x80) target--
            } else {
                target = end
            }
            // This guard ends the loop if a cut ever fails to advance, so it cannot spin.
            if (target <= cur) break
            ranges += cur to target
            cur = target
        }
        // The fallback keeps the whole range as one piece if no cut was recorded.
        if (ranges.isEmpty()) ranges += start to end
        return ranges
    }

    /**
     * Returns the position of the last '\n' byte in [from, to); in UTF-8 that byte never occurs
     * inside a multi-byte character, so cutting right after it keeps characters whole.
     */
    private fun lastNewlineBefore(raf: RandomAccessFile, from: Long, to: Long): Long? {
        val len = (to - from).toInt()
        if (len <= 0) return null
        val buf = ByteArray(len)
        raf.seek(from)
        raf.readFully(buf)
        for (k in buf.indices.reversed()) {
            if (buf[k] == '\n'.code.toByte()) return from + k
        }
        return null
    }

    /**
     * Drops a leading copy of the title from the body; the exact prefix is tried first, then a
     * whitespace-insensitive match, e.g. title "Chapter 1" against "Chapter\n1\nText" returns
     * "Text"; anything else returns the body with only its leading whitespace trimmed.
     */
    private fun stripHeading(raw: String, title: String): String {
        var s = raw.trimStart()
        val t = title.trim()
        if (t.isEmpty()) return s
        if (s.startsWith(t)) return s.removePrefix(t).trimStart(*TRIM_CHARS)
        // 逐字比对标题时忽略空白，容忍标题中夹杂多余空白/换行
        val compact = t.filterNot { it.isWhitespace() }
        if (compact.isEmpty()) return s
        var si = 0
        var ti = 0
        while (si < s.length && ti < compact.length) {
            val c = s[si]
            when {
                // The compact title has no whitespace, so whitespace in the body is skipped only
                // when it does not match the next title character.
                c == compact[ti] -> ti++
                c.isWhitespace() -> Unit
                else -> return s
            }
            si++
        }
        // A body that ends before the whole title matched is returned as it was.
        return if (ti == compact.length) s.substring(si).trimStart(*TRIM_CHARS) else s
    }

    private companion object {
        /** 单章最多读取的字节数 */
        const val MAX_CHAPTER_BYTES = 256 * 1024L
        /** 补偿分段阈值：不超过此字节数的章节原样保留 */
        const val RESEGMENT_THRESHOLD = 96 * 1024L
        /** 续页切段的目标段长（字节） */
        const val SEGMENT_TARGET_BYTES = 18000L
        /** 搜索切点时从目标点往回查找换行的窗口，找不到则硬切 */
        const val SEGMENT_SEARCH_BYTES = 4000L

        /** 去掉标题后需要从正文开头剔除的字符 */
        val TRIM_CHARS = charArrayOf('\n', '\r', ' ', '\u3000', '\t')
    }
}
