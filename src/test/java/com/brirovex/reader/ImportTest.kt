/*
 * Drives the whole app under Robolectric to check book import, either through the document picker
 * or through AppDriver.import, and then reads titles, chapters and chapter text back from the book
 * repository. The rules are ordered so the compose rule wraps the AppDriver built on it, and each
 * test gets a fresh temporary folder for its sample files. The helpers books, chapters and text
 * block on the repository's flow and suspend calls, so assertions run straight on the test thread.
 * The tests cover the result dialog and when it closes, the reasons given for refused files,
 * charset decoding, the encoding setting, parse progress and EPUB tables of contents.
 */
package com.brirovex.reader

import android.app.Activity
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brirovex.reader.data.model.BookEntity
import com.brirovex.reader.data.prefs.TxtEncoding
import java.io.File
import java.nio.charset.Charset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    @get:Rule(order = 0) val compose = appComposeRule()
    @get:Rule(order = 1) val app = AppDriver(compose)
    @get:Rule(order = 2) val tmp = TemporaryFolder()

    private fun repo() = app.container.bookRepository

    /**
     * Takes only the first emission of the books flow, which is the shelf as stored at the time of
     * the call, and unwraps each item to its BookEntity.
     */
    private fun books() = runBlocking { repo().books.first() }.map { it.book }
    private fun chapters(book: BookEntity) = runBlocking { repo().getChapters(book.id) }
    /**
     * Fetches the chapter list again on every call and picks by list position, so index means a
     * position in getChapters order.
     */
    private fun text(book: BookEntity, index: Int) = runBlocking { repo().loadChapterText(book, chapters(book)[index]) }

    @Test
    fun importsTxtAndEpubThenClosesTheDialogItself() {
        compose.onNodeWithText("导入第一本书").performClick()
        compose.mainClock.autoAdvance = false // the dialog's 2 s run on the test clock
        TestDocuments.pick(app.activity,
            SampleBooks.txt(tmp.root, "山河.txt"),
            SampleBooks.txt(tmp.root, "短篇.txt", "第一章 开始\n正文一行。\n"),
            SampleBooks.epub3(tmp.root, "star.epub"))
        // Waits on the shelf's import state rather than on the UI, so the dialog text is checked
        // only after the import reports done.
        app.until { app.shelf.importState.value.done }
        // At 1900 ms the summary must still be on screen. The next 200 ms take the clock past 2 s,
        // and by then the dialog must be gone.
        compose.mainClock.advanceTimeBy(1_900)
        assertTrue(app.has("成功导入 3 本") && app.has("窗口将在 2 秒后自动关闭"))
        compose.mainClock.advanceTimeBy(200)
        assertFalse(app.has("成功导入"))
        // Lets frames run freely again for the shelf checks that follow.
        compose.mainClock.autoAdvance = true
        compose.onNodeWithText("本地书库 · 3 本").assertExists()
        // These are substring matches, so a title only has to appear somewhere inside a node's
        // text.
        listOf("山河", "短篇", "星海札记").forEach { compose.onNodeWithText(it, substring = true).assertExists() }
        compose.onNodeWithContentDescription("星海札记").assertExists() // the EPUB's cover

        val shanhe = books().single { it.title == "山河" }
        // The sample's opening lines come before the first heading, and they become a chapter
        // titled 前言 ahead of the three headed chapters.
        assertEquals(listOf("前言", "第一章 初见", "第二章 远行", "第三章 归来"), chapters(shanhe).map { it.title })
        // Index 2 is 第二章 远行. Its text starts with the first paragraph, without the heading line
        // and with a two-character full-width indent.
        assertEquals("　　这是第二章的第1段，风从山谷里吹来，灯火一盏一盏地亮了。", text(shanhe, 2).lines().first())
    }

    @Test
    fun refusesRepeatsOtherFormatsAndEmptyFilesAndKeepsTheDialog() {
        compose.onNodeWithContentDescription("导入").performClick()
        // Takes the intent that the import button launched and answers it with RESULT_CANCELED and
        // no data, as a user backing out of the picker would.
        val cancelled = shadowOf(app.activity).nextStartedActivityForResult.intent
        shadowOf(app.activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        assertFalse(app.has("正在导入") || app.has("导入完成")) // a cancelled picker imports nothing
        val short = SampleBooks.txt(tmp.root, "短篇.txt", "第一章 开始\r\n正文一行。", Charset.forName("GB18030"))
        val epub = SampleBooks.epub3(tmp.root, "star.epub") // its title is 星海札记
        // Imports both files first, so that picking them again below has to be refused as a
        // repeat.
        app.import(short, epub)
        compose.onNodeWithContentDescription("导入").performClick()
        // Five files are picked: two repeats, a PDF, an empty TXT, and a zip that has a mimetype
        // entry but no META-INF/container.xml.
        TestDocuments.pick(app.activity, short, epub, File(tmp.root, "手册.pdf").apply { writeText("%PDF-1.4") },
            File(tmp.root, "空.txt").apply { writeText("") },
            SampleBooks.zip(File(tmp.root, "坏.epub"), mapOf("mimetype" to "application/epub+zip")))
        app.until { app.shelf.importState.value.done }
        // Each refusal is listed under a "· " prefix. Repeats are named by the stored book title,
        // which is why the EPUB shows as 星海札记 and not star, while the other files are named by
        // file name without the extension.
        listOf("《短篇》已在书架中", "《星海札记》已在书架中", "《手册》仅支持 TXT / EPUB 文件", "《空》文件为空或格式不支持",
            "《坏》不是有效的 EPUB：缺少 container.xml").forEach { assertTrue(it, app.has("· $it")) }
        // When nothing was imported, the summary stays up even after 5 s. Only the 完成 button
        // dismisses it.
        compose.mainClock.advanceTimeBy(5_000)
        assertTrue(app.has("成功导入 0 本"))
        compose.onNodeWithText("完成").performClick()
        assertFalse(app.has("成功导入 0 本"))
        // Only the two books imported first are stored.
        assertEquals(2, books().size)
    }

    @Test
    fun decodesEveryEncodingToTheSameChapters() {
        // The same novel is written in UTF-8, in GB18030 and in UTF-16LE with an FF FE byte order
        // mark. A fourth file has 900 lines and no headings, and every tenth line is blank.
        app.import(SampleBooks.txt(tmp.root, "utf8.txt"),
            SampleBooks.txt(tmp.root, "gb.txt", charset = Charset.forName("GB18030")),
            SampleBooks.txt(tmp.root, "utf16.txt", charset = Charsets.UTF_16LE, bom = byteArrayOf(0xFF.toByte(), 0xFE.toByte())),
            SampleBooks.txt(tmp.root, "无章节.txt", (1..900).joinToString("\n") { if (it % 10 == 0) "" else "第${it}行，没有章节标题的长文字，一直写下去。" }))
        // Picks the three encoded copies by title, which is the file name without its extension.
        val (utf8, gb, utf16) = listOf("utf8", "gb", "utf16").map { t -> books().single { it.title == t } }
        for (book in listOf(gb, utf16)) {
            assertEquals(chapters(utf8).map { it.title }, chapters(book).map { it.title })
            (0..3).forEach { assertEquals(text(utf8, it), text(book, it)) }
        }
        // The first chapter keeps the book's opening lines, each one indented.
        assertTrue(text(utf8, 0).startsWith("　　山河旧梦\n　　作者的话"))
        // No headings: default-titled segments, each cut at the first blank line past 6000 characters.
        val plain = books().single { it.title == "无章节" }
        val segments = chapters(plain)
        // The first segment gets the bare default title, and the later ones get a number appended.
        assertEquals(listOf("正文", "正文1", "正文2"), segments.map { it.title }.take(3))
        // The last segment is left out because it holds only what remains. The others may overrun
        // 6000 by at most the lines up to the next blank one, and a blank line comes within ten
        // lines.
        segments.dropLast(1).forEach { assertTrue(text(plain, it.index).length in 6_000..6_800) }
    }

    @Test
    fun theEncodingSettingDecidesTheDecoding() {
        val big5 = SampleBooks.txt(tmp.root, "繁體.txt", "第一章 開始\n這是一個繁體中文的段落。\n", Charset.forName("Big5"))
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("Big5 繁体").performClick()
        // Waits until the repository holds BIG5 before importing, so the import runs under the new
        // setting.
        app.until { app.container.settingsRepository.settings.value.txtEncoding == TxtEncoding.BIG5 }
        compose.onNodeWithContentDescription("返回").performClick()
        app.import(big5)
        val book = books().single()
        // A correct Big5 decode gives exactly one chapter, titled with the traditional-character
        // heading.
        assertEquals("第一章 開始", chapters(book).single().title)
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("自动识别").performClick()
    }

    @Test
    fun reportsParseProgressOnLargeFiles() {
        // 60,000 lines with no headings, so parsing is slow enough for the dialog to show more
        // than one percentage.
        val big = SampleBooks.txt(tmp.root, "大.txt", buildString { repeat(60_000) { append("第${it}行内容，用来撑大文件。\n") } })
        compose.onNodeWithContentDescription("导入").performClick()
        TestDocuments.pick(app.activity, big)
        val seen = HashSet<Int>()
        app.until {
            // Polls the text of every visible node and records each percentage found, until the
            // import reports done.
            Regex("""解析 (\d+)%""").find(app.texts().joinToString())?.let { seen += it.groupValues[1].toInt() }
            app.shelf.importState.value.done
        }
        assertTrue("progress seen: $seen", seen.size >= 2)
    }

    @Test
    fun importsEpub3AndEpub2WithTheirTablesOfContents() {
        app.import(SampleBooks.epub3(tmp.root, "a.epub"), SampleBooks.epub2(tmp.root, "b.epub"))
        val star = books().single { it.title == "星海札记" }
        assertEquals("林舟", star.author)
        // The cover comes from the manifest item marked cover-image and is saved with a .png name.
        assertTrue(File(star.coverPath!!).readBytes().isNotEmpty() && star.coverPath!!.endsWith(".png"))
        // The titles come from the nav document. The #s fragment in the second link still maps to
        // c2.xhtml.
        assertEquals(listOf("启程", "星门", "归航"), chapters(star).map { it.title })
        // The entities come out as &, < and >. Here the chapter title 星门 differs from the h1, and
        // the h1 line stays in the text as an indented first line.
        assertEquals(listOf("　　第2章 标题2", "　　第2章第1段&正文，<风>吹过。", "　　第2章第2段&正文，<风>吹过。", "　　第2章第3段&正文，<风>吹过。"),
            text(star, 1).lines())

        val old = books().single { it.title == "旧城" }
        assertEquals("许言", old.author)
        // The cover is found through meta name="cover" and the manifest item cov, and it is stored
        // under a .jpg name.
        assertTrue(old.coverPath!!.endsWith(".jpg"))
        // The ncx names only a.html. The second spine item, whose href is percent-encoded,
        // resolves to the entry "章 b.html" and takes its h1 as its title.
        assertEquals(listOf("城门", "第2章 标题2"), chapters(old).map { it.title })
        // The shelf shows the cover with the book's title as its content description.
        compose.onNodeWithContentDescription("旧城").assertExists()
    }
}
