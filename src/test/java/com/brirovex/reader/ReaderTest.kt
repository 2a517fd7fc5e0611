/*
 * Tests the reading screen end to end on a TXT novel of three chapters with 120 paragraphs each.
 * It checks page turns in three paged modes and in scroll mode, resuming after a restart,
 * splitting of an oversized chapter, the error shown for a deleted book, the menu's controls and
 * search. The helpers read what a user would see: page() reads the counter from semantics nodes
 * that lie inside the window, and drawnLines() renders the window to a bitmap. viewModel() asks
 * the activity's ViewModelProvider for a ReaderViewModel keyed by the first book's id, so tests
 * can call its actions and read its state directly. Restarts go through app.controller and
 * app.start.
 */
package com.brirovex.reader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModelProvider
import com.brirovex.reader.data.prefs.PageMode
import com.brirovex.reader.data.prefs.ReaderTheme
import com.brirovex.reader.ui.reader.ReaderViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @get:Rule(order = 0) val compose = appComposeRule()
    @get:Rule(order = 1) val app = AppDriver(compose)
    @get:Rule(order = 2) val tmp = TemporaryFolder()

    /**
     * Each chapter is a heading line followed by 120 indented paragraphs, so waiting for a heading
     * shows which chapter is in view.
     */
    private val novel = buildString {
        for ((n, name) in listOf("一" to "风起", "二" to "云涌", "三" to "雨落")) {
            append("第${n}章 $name\n")
            repeat(120) { append("　　第${n}章第${it + 1}段，风从山谷里吹来，灯火一盏一盏地亮了，行人都回到了家中。\n") }
        }
    }

    /**
     * Imports the novel, opens it from the shelf, and waits until a page counter shows page 1.
     */
    private fun open(title: String = "长篇") {
        app.import(SampleBooks.txt(tmp.root, "$title.txt", novel))
        compose.onNodeWithText(title).performClick()
        app.waitFor("1 / ")
    }

    /**
     * Taps at fraction x of the root's width, halfway down. In these tests 0.05 and 0.95 turn
     * pages at the edges, and 0.5 toggles the menu.
     */
    private fun tap(x: Float) = compose.onRoot().performTouchInput { click(Offset(width * x, height * 0.5f)) }

    /** The "i / n" counter of the page in view. */
    private fun page(): String {
        // Only nodes with a non-zero width whose left edge lies in [0, width) are kept, so pages
        // laid out beside the visible one are ignored. single() fails if no counter matches
        // "digits / digits", or if more than one does.
        val width = compose.onRoot().fetchSemanticsNode().size.width
        return compose.onAllNodesWithText(" / ", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
            .filter { it.boundsInRoot.width > 0 && it.boundsInRoot.left >= 0 && it.boundsInRoot.left < width }
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
            .single { Regex("""\d+ / \d+""").matches(it) }
    }

    private fun viewModel(): ReaderViewModel {
        // Uses the first book on the shelf, so it is meant for tests that hold one book.
        val id = runBlocking { app.container.bookRepository.books.first() }.first().book.id
        return ViewModelProvider(app.activity as androidx.activity.ComponentActivity,
            ReaderViewModel.factory(app.container, id))[id, ReaderViewModel::class.java]
    }

    /** The window drawn as Android draws it, cut into bands of rows that hold more than the background. */
    private fun drawnLines(): List<List<IntArray>> {
        val view = app.activity.window.decorView
        // Draws the decor view into a new ARGB bitmap. The paged-modes test runs in NATIVE
        // graphics mode, so the pixels are really drawn.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val bands = mutableListOf<MutableList<IntArray>>()
        var inBand = false
        for (y in 0 until bitmap.height) {
            val row = IntArray(bitmap.width).also { bitmap.getPixels(it, 0, bitmap.width, 0, y, bitmap.width, 1) }
            // A row counts as ink when any pixel differs from the row's first pixel. Consecutive
            // ink rows make one band: plain rows 0–9, ink rows 10–29, a plain row 30 and ink rows
            // 31–50 give two bands of 20 rows each.
            val ink = row.any { it != row[0] }
            if (ink && !inBand) bands += mutableListOf<IntArray>()
            if (ink) bands.last() += row
            inBand = ink
        }
        return bands
    }

    /**
     * Opens the menu with a centre tap, then switches to the named tab if one is given.
     */
    private fun menu(tab: String? = null) {
        tap(0.5f)
        tab?.let { compose.onNodeWithText(it).performClick() }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pagedModesTurnPagesAndChapters() {
        open()
        for (mode in listOf("覆盖", "平移", "仿真")) {
            menu("设置")
            compose.onNodeWithText(mode).performClick()
            app.pressBack()
            // Sends the view model back to chapter 0, so that each mode starts from page 1 of the
            // first chapter.
            viewModel().openChapter(0)
            app.waitFor("第一章 风起")
            // Reads the page total from the counter's text after the slash.
            val pages = page().substringAfter(" / ").toInt()
            assertEquals("1 / $pages", page())
            val first = drawnLines() // title strip, lines, counter
            tap(0.95f)
            assertEquals("$mode: right edge", "2 / $pages", page())
            // Band 1 is the first text line below the title strip. first[size - 2] is page 1's
            // last text line, the one just above the counter band.
            val next = drawnLines()[1]
            // zip pairs the rows of both bands from the top, up to the shorter band's height. If
            // every pair matched, page 2 would begin with the very pixels of page 1's last line.
            assertFalse("$mode: page 2's first line drawn under page 1's last",
                next.zip(first[first.size - 2]).all { (a, b) -> a.contentEquals(b) })
            tap(0.05f)
            assertEquals("$mode: left edge", "1 / $pages", page())
            // pages − 1 taps reach the last page, and one more tap crosses into chapter 2 at page
            // 1.
            repeat(pages - 1) { tap(0.95f) }
            assertEquals("$pages / $pages", page())
            tap(0.95f)
            app.waitFor("第二章 云涌")
            assertEquals("1 / ", page().take(4))
        }
    }

    @Test
    fun scrollModeScrollsAndMovesOn() {
        open()
        menu("设置")
        compose.onNodeWithText("滚动").performClick()
        app.until { viewModel().settings.value.pageMode == PageMode.SCROLL } // else the swipe may meet the pager
        app.pressBack()
        // Swipes the node that has a scroll action, which is the reading list in scroll mode.
        compose.onNode(hasScrollAction()).performTouchInput { swipeUp() }
        app.until { viewModel().state.value.percent > 0.01f }
        // A new start opens the chapter where it was left, and keeps that place.
        val repo = app.container.bookRepository
        val id = viewModel().state.value.book!!.id
        // Waits until a non-zero character offset has been saved, so the restart has a position to
        // restore.
        app.until { runBlocking { repo.getProgress(id) }!!.charOffset > 0 }
        val saved = runBlocking { repo.getProgress(id) }!!.charOffset
        app.controller.pause().stop().destroy()
        app.start()
        compose.onNodeWithText("长篇").performClick()
        app.until { !viewModel().state.value.isLoading }
        // A range value above zero means the list reopened scrolled down, not at the top.
        val scrolled = compose.onNode(hasScrollAction()).fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange]
        assertTrue(scrolled.value() > 0f)
        // The restored view model keeps the saved offset instead of resetting it.
        assertEquals(saved, viewModel().state.value.charOffset)
        // In scroll mode 下一章 and 上一章 sit inside the scrolled content, so they are scrolled into
        // view before the tap.
        compose.onNodeWithText("下一章").performScrollTo().performClick()
        app.waitFor("第二章 云涌")
        assertEquals(1, viewModel().state.value.chapterIndex)
        compose.onNodeWithText("上一章").performScrollTo().performClick()
        app.until { viewModel().state.value.chapterIndex == 0 }
    }

    @Test
    fun resumesWhereTheReaderLeftAndCountsReadingTime() {
        open()
        tap(0.5f)
        compose.onNodeWithText("下一章").performClick() // the menu's
        app.waitFor("第二章 云涌")
        tap(0.5f) // hides the menu
        // Real time passes here, so the recorded reading time reaches the 300 ms lower bound
        // checked below.
        Thread.sleep(300)
        tap(0.95f)
        assertEquals("2 / ", page().take(4))
        app.pressBack()
        app.waitFor("本地书库")
        // The shelf item shows a percentage followed by 已读.
        assertTrue(app.has("% · 已读", substring = true))
        val id = viewModel().state.value.book!!.id
        val progress = runBlocking { app.container.bookRepository.getProgress(id) }!!
        assertEquals(1, progress.chapterIndex)
        // Reading time has to fall between the 300 ms slept and a generous 60 s ceiling.
        assertTrue(progress.totalReadMs in 300L..60_000L)

        // A new start reads the saved position back from the database.
        app.controller.pause().stop().destroy()
        app.start()
        compose.onNodeWithText("长篇").performClick()
        app.waitFor("第二章 云涌")
        // After the restart the book opens in chapter 2 on page 2, the page that was in view
        // before.
        assertEquals("2 / ", page().take(4))
    }

    @Test
    fun splitsLongTxtChaptersOnceAndMapsTheProgress() {
        // One paragraph of 126 KB: the parser cuts only between lines, so the chapter stays whole.
        val long = "第一章 长夜\n" + "长夜里的灯火一盏一盏地亮了。".repeat(3_000) + "\n第二章 天明\n　　天亮了。\n"
        app.import(SampleBooks.txt(tmp.root, "长夜.txt", long))
        val repo = app.container.bookRepository
        val book = runBlocking { repo.books.first() }.single().book
        // Right after import the book has only two chapters. The split happens on opening.
        assertEquals(2, runBlocking { repo.getChapters(book.id) }.size)
        // Progress is saved in chapter index 1, the 第二章, before the book is opened.
        runBlocking { repo.updateProgress(book.id, 1, 0, 0.5f) } // saved in 第二章
        compose.onNodeWithText("长夜").performClick()
        app.waitFor("第二章 天明")
        val titles = runBlocking { repo.getChapters(book.id) }.map { it.title }
        // The pieces keep the chapter's title, with （续n） added after the first piece.
        assertEquals(listOf("第一章 长夜", "第一章 长夜（续1）"), titles.take(2))
        assertEquals("第二章 天明", titles.last())
        // After the split, the saved chapter index points at 第二章's new position, the last one in
        // the list.
        assertEquals(titles.size - 1, runBlocking { repo.getProgress(book.id) }!!.chapterIndex)
        // The pieces hold the whole chapter, cut between characters.
        val pieces = runBlocking { repo.getChapters(book.id) }.dropLast(1)
        // The offsets are byte offsets, so 126,000 bytes under a 98,304-byte cap need at least two
        // pieces.
        assertTrue(pieces.all { it.endOffset - it.startOffset <= 96 * 1024 })
        // No replacement character means that every cut falls on a UTF-8 character boundary.
        assertTrue(pieces.none { runBlocking { repo.loadChapterText(book, it) }.contains('\uFFFD') })
        // The last piece ends exactly at the byte where 第二章 begins.
        assertEquals(long.substringBefore("第二章").toByteArray().size.toLong(), pieces.last().endOffset)
    }

    @Test
    fun showsWhyABookCannotOpen() {
        open()
        // Saves the reader activity's state while the book is open, so the restart below brings
        // back the reader for a book that has since been deleted.
        val saved = Bundle().also { app.controller.saveInstanceState(it) }
        runBlocking { app.container.bookRepository.deleteBook(viewModel().state.value.book!!.id) }
        app.controller.pause().stop().destroy()
        app.start(saved)
        app.waitFor("无法打开这本书")
        assertTrue(app.has("书籍数据不存在，可能已被删除"))
        compose.onNodeWithText("返回书架").performClick()
        app.waitFor("书架还是空的")
    }

    @Test
    fun menuControlsWork() {
        open()
        menu()
        assertTrue(app.has("长篇") && app.has("第一章 风起"))
        // The sliders are found by ProgressBarRangeInfo. As used here, index 0 is the whole-book
        // percent, index 1 is screen dimming and index 2 is line height.
        val sliders = { compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)) }
        // The chapters are of equal size, so 0.7 of the book lies past 2/3 and falls in chapter 3.
        sliders()[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.7f) } // whole-book percent
        app.waitFor("第三章 雨落")
        // onLast picks one of the several nodes that show 上一章.
        compose.onAllNodesWithText("上一章").onLast().performClick()
        app.waitFor("第二章 云涌")

        // Turns off following the system brightness before setting the dim level.
        compose.onNodeWithText("跟随系统").performClick()
        sliders()[1].performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        app.until { settings().let { !it.followSystemBrightness && it.screenDim == 0.5f } }

        val pages = page().substringAfter(" / ").toInt()
        compose.onNodeWithText("+").performClick()
        app.until { settings().fontSize == 20 }
        sliders()[2].performSemanticsAction(SemanticsActions.SetProgress) { it(2.0f) }
        // A taller line height fits fewer lines on a page, so the chapter's page total must grow.
        app.until { settings().lineHeightMultiplier == 2.0f && page().substringAfter(" / ").toInt() > pages }
        compose.onNodeWithText("深色").performClick()
        app.until { settings().theme == ReaderTheme.DARK }

        compose.onNodeWithText("目录").performClick()
        assertTrue(app.has("共 3 章"))
        compose.onNodeWithText("倒序").performClick()
        val top = { t: String -> compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        // In reverse order chapter 3 is listed above chapter 1.
        assertTrue(top("3. 第三章 雨落") < top("1. 第一章 风起"))
        compose.onNodeWithText("1. 第一章 风起").performClick()
        app.waitFor("第一章 风起")
        assertFalse(app.has("共 3 章")) // choosing a chapter hides the menu

        menu("设置")
        compose.onNodeWithText("宋体").performClick()
        compose.onNodeWithText("平移").performClick()
        // The first child of the content view's first child is the view that carries the
        // keepScreenOn flag.
        val view = (app.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        assertTrue(view.keepScreenOn)
        // The settings tab's single toggleable node switches keep-screen-on off.
        compose.onNode(isToggleable()).performClick()
        // Waits for all three changes: 宋体 sets useSerif and 平移 sets SLIDE.
        app.until { !settings().keepScreenOn && settings().useSerif && settings().pageMode == PageMode.SLIDE }
        assertFalse(view.keepScreenOn)
        compose.onNodeWithText("更多全局设置").performClick()
        app.waitFor("默认翻页模式")
        app.pressBack()
        app.waitFor("第一章 风起")
        // With the menu open, the first back press closes only the menu. The second leaves the
        // reader for the shelf.
        menu()
        app.pressBack()
        assertFalse(app.has("目录"))
        app.pressBack()
        app.waitFor("本地书库")
    }

    @Test
    fun searchFindsHitsWithSnippets() {
        open()
        // Searches through the view model, and the results are read from its state.
        viewModel().search("第二章第3段")
        app.until { viewModel().state.value.let { !it.isSearching && it.searchResults.isNotEmpty() } }
        val hits = viewModel().state.value.searchResults
        // Only chapter 2 contains 第二章第3段, and a chapter 2 paragraph number such as 30 does not
        // match it.
        assertEquals(listOf(1), hits.map { it.chapterIndex })
        assertEquals("第二章 云涌", hits[0].chapterTitle)
        assertTrue(hits[0].snippet.contains("第二章第3段，风从山谷里吹来"))
        viewModel().search("风从山谷")
        // 风从山谷 appears in all 360 paragraphs. With three chapters and at most three hits a
        // chapter, the results total 9.
        app.until { viewModel().state.value.searchResults.size == 9 } // at most 3 a chapter
    }

    /**
     * The settings repository's current value, read without waiting for changes.
     */
    private fun settings() = app.container.settingsRepository.settings.value
}
