/*
 * Checks BookRepository rules directly, without any UI, on a repository from a fresh AppContainer
 * over the Robolectric application context. The first test covers how updateProgress adds reading
 * time from the gap since the last save and clamps its inputs. The second covers how
 * loadChapterText shapes TXT text, which is read from a file by offsets, and EPUB text, which is
 * taken from the chapter's stored content.
 */
package com.brirovex.reader

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.brirovex.reader.data.db.BrirovexDatabase
import com.brirovex.reader.data.model.BookEntity
import com.brirovex.reader.data.model.ChapterEntity
import com.brirovex.reader.data.model.ProgressEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules behind reading progress and chapter text. */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val repo = AppContainer(context).bookRepository

    @Test
    fun readingTimeAddsTheGapCappedAtFiveMinutes() = runBlocking {
        // Rows as an earlier session left them, written through a second connection to the file.
        val progress = Room.databaseBuilder(context, BrirovexDatabase::class.java, "brirovex.db").build().progressDao()
        val now = System.currentTimeMillis()
        // Seeds a row with 1,000 ms already read and the given updatedAt, saves new progress
        // through the repository, and returns the time that was added.
        fun readMs(updatedAt: Long): Long = runBlocking {
            progress.upsert(ProgressEntity("b", 0, 0, 0f, updatedAt, 1_000))
            repo.updateProgress("b", 2, 40, 0.5f)
            repo.getProgress("b")!!.also { assertEquals(2 to 40, it.chapterIndex to it.charOffset) }.totalReadMs - 1_000
        }
        // A two-minute gap adds about 120,000 ms, plus whatever time the call itself took.
        assertTrue(readMs(now - 120_000) in 120_000L..130_000L)
        // A twenty-minute gap is capped at 300,000 ms.
        assertEquals(300_000L, readMs(now - 20 * 60_000))
        assertEquals(0L, readMs(now + 60_000)) // a clock that went back
        repo.updateProgress("new", 0, -5, 1.5f)
        // A negative offset becomes 0, percent 1.5 becomes 1, and a new row starts at zero reading
        // time.
        assertEquals(ProgressEntity("new", 0, 0, 1f, repo.getProgress("new")!!.updatedAt, 0), repo.getProgress("new"))
    }

    @Test
    fun chapterTextDropsTheHeadingAndIndentsParagraphs() = runBlocking {
        // The heading line 第一章 and the line after it, together matching the title, are dropped
        // along with the blank line. The remaining paragraphs are trimmed and indented with two
        // full-width spaces.
        val file = File(context.filesDir, "t.txt").apply { writeText("第一章\n 开始\n\n　第一段。 \n第二段。\n") }
        val book = BookEntity("t", "t", "", "TXT", file.path, file.length(), null, null, 0, 0, 1)
        val txt = ChapterEntity("t", 0, "第一章 开始", 0, file.length(), null, null)
        assertEquals("　　第一段。\n　　第二段。", repo.loadChapterText(book, txt))
        // EPUB text comes from the content field. Its heading line 序 is dropped the same way.
        val epub = txt.copy(title = "序", content = "序\n\n正文在此。")
        assertEquals("　　正文在此。", repo.loadChapterText(book, epub))
        // A missing file yields an empty string.
        assertEquals("", repo.loadChapterText(book.copy(filePath = "/missing"), txt))
    }
}
