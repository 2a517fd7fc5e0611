/*
 * Tests the bookshelf through its UI with AppDriver. The tests import two TXT books and an EPUB a
 * minute apart, then check sorting, searching, multi-select and deletion. The shelf() helper fixes
 * the import order and times that the sort checks depend on. The order() helper reads card
 * positions from the layout, so it checks what is actually drawn. The deletion test then queries
 * the repository and the file system for each removed book.
 */
package com.brirovex.reader

import android.os.Looper
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BookshelfTest {
    /**
     * The compose rule is outermost, so AppDriver starts the activity after the compose
     * environment exists and closes it before that environment is torn down.
     */
    @get:Rule(order = 0) val compose = appComposeRule()
    @get:Rule(order = 1) val app = AppDriver(compose)
    /**
     * Innermost, so the folder exists only while the test body runs.
     */
    @get:Rule(order = 2) val tmp = TemporaryFolder()

    /** Imports one book a minute apart: 乙 first, then 甲, then the EPUB 星海札记 by 林舟. */
    private fun shelf() {
        // The second TXT gets explicit chapter text; the first uses the sample's default content.
        for (file in listOf(SampleBooks.txt(tmp.root, "Beta 乙.txt"), SampleBooks.txt(tmp.root, "alpha 甲.txt", "第一章 甲\n甲的正文。\n"),
            SampleBooks.epub3(tmp.root, "star.epub"))) {
            app.import(file)
            // Idling the main looper for a minute advances the test clock between imports, so each
            // book gets a distinct timestamp to sort by.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        }
    }

    /** Card titles in grid order, read row by row. */
    private fun order() = listOf("Beta 乙", "alpha 甲", "星海札记")
        .map { it to compose.onNodeWithText(it, substring = true).fetchSemanticsNode().boundsInRoot }
        .sortedWith(compareBy({ it.second.top }, { it.second.left })).map { it.first }

    @Test
    fun searchesAndSorts() {
        shelf()
        assertEquals(listOf("星海札记", "alpha 甲", "Beta 乙"), order()) // 最近阅读: newest first
        // Reading the oldest book makes it the most recent.
        compose.onNodeWithText("Beta 乙", substring = true).performClick()
        // Waits until a text containing "1 / " shows, after the book has opened.
        app.waitFor("1 / ")
        app.pressBack()
        compose.onNodeWithText("Beta 乙", substring = true).assertExists()
        // Only Beta moved to the front; the other two kept their relative order.
        assertEquals(listOf("Beta 乙", "星海札记", "alpha 甲"), order())
        compose.onNodeWithText("添加时间").performClick()
        // Sorting by added time restores import order because opening a book changes only
        // lastOpenedAt.
        assertEquals(listOf("星海札记", "alpha 甲", "Beta 乙"), order())
        compose.onNodeWithText("书名").performClick()
        // Title sort ignores case: "alpha" comes before "Beta", although "B" precedes "a" in code
        // points.
        assertEquals(listOf("alpha 甲", "Beta 乙", "星海札记"), order())

        compose.onNodeWithContentDescription("搜索").performClick()
        // The author name finds the EPUB, so the filter matches authors as well as titles.
        compose.onNode(hasSetTextAction()).performTextInput("林舟")
        assertTrue(app.has("星海札记") && !app.has("Beta 乙") && !app.has("alpha 甲"))
        compose.onNodeWithContentDescription("清空").performClick()
        // Upper-case input still finds "alpha 甲", so the match ignores case.
        compose.onNode(hasSetTextAction()).performTextInput("ALPHA")
        assertTrue(app.has("alpha 甲") && !app.has("星海札记"))
        compose.onNodeWithContentDescription("清空").performClick()
        assertTrue(app.has("Beta 乙") && app.has("星海札记") && app.has("alpha 甲"))
        // Checks that at least one card shows the not-started label, for a book with no progress
        // row.
        assertTrue(app.has("未开始"))
    }

    @Test
    fun selectsAndDeletesAfterConfirmation() {
        shelf()
        val repo = app.container.bookRepository
        // Rows are captured first so their ids and file paths can be checked after deletion.
        val books = runBlocking { repo.books.first() }.map { it.book }
        // A long press enters selection mode with that book selected; later taps toggle books.
        compose.onNodeWithText("alpha 甲", substring = true).performTouchInput { longClick() }
        assertTrue(app.has("已选 1 本"))
        compose.onNodeWithText("Beta 乙", substring = true).performClick()
        assertTrue(app.has("已选 2 本"))
        compose.onNodeWithText("Beta 乙", substring = true).performClick()
        assertTrue(app.has("已选 1 本"))
        compose.onNodeWithText("全选").performClick()
        assertTrue(app.has("已选 3 本"))
        // After select-all the button's label becomes 取消全选, and pressing it clears the selection
        // and leaves selection mode.
        compose.onNodeWithText("取消全选").performClick()
        assertFalse(app.has("已选"))

        compose.onNodeWithText("星海札记", substring = true).performTouchInput { longClick() }
        // The toolbar's cancel leaves selection mode without opening a dialog.
        compose.onNodeWithText("取消").performClick()
        assertFalse(app.has("已选"))
        compose.onNodeWithText("星海札记", substring = true).performTouchInput { longClick() }
        compose.onNodeWithText("alpha 甲", substring = true).performClick()
        compose.onNodeWithText("删除").performClick()
        assertTrue(app.has("删除书籍"))
        // The last 取消 node is taken as the dialog's button; cancelling keeps both books selected.
        compose.onAllNodesWithText("取消").onLast().performClick() // the dialog's
        assertTrue(app.has("已选 2 本"))
        compose.onNodeWithText("删除").performClick()
        // The last 删除 node is taken as the dialog's confirm button; the first is the toolbar's.
        compose.onAllNodesWithText("删除").onLast().performClick()
        // Deletion finishes off the main thread, so until() polls while running the main looper; a
        // count of one means both books were removed.
        app.until { app.has("本地书库 · 1 本") }
        assertFalse(app.has("已选"))
        // Every book except Beta was selected for deletion.
        val gone = books.filter { it.title != "Beta 乙" }
        for (book in gone) {
            assertNull(runBlocking { repo.getBook(book.id) })
            assertTrue(runBlocking { repo.getChapters(book.id) }.isEmpty())
            assertNull(runBlocking { repo.getProgress(book.id) })
            assertFalse(File(book.filePath).exists())
            book.coverPath?.let { assertFalse(File(it).exists()) }
        }
        // At least one deleted book must have had a cover; otherwise the cover check in the loop
        // would test nothing.
        assertTrue(gone.any { it.coverPath != null })
    }
}
