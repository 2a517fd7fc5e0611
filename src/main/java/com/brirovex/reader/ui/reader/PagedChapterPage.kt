/*
 * Renders one page of a paged chapter by drawing a shared chapter-wide TextLayoutResult and
 * showing only the run of lines named by that page's PageSlice. Page is a PagerScope extension, so
 * it must be called from a pager's page content. It stacks a title strip, a canvas that calls
 * drawPageText, and a footer. It wraps them in a graphicsLayer whose transform comes from
 * pagerState's scroll and settings.pageMode, and in a pointer handler delegated to
 * handlePagedChapterTaps. Every page receives the same currentLayout, so pages differ only by
 * their slice and index.
 */
package com.brirovex.reader.ui.reader

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirovex.reader.data.prefs.PageMode
import com.brirovex.reader.data.prefs.ReaderSettings
import com.brirovex.reader.ui.theme.BrirovexColors
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max

/** One page of a paged chapter: title strip, text canvas, and footer navigation. */
internal class PagedChapterPage(
    private val pages: List<PageSlice>,
    private val settings: ReaderSettings,
    private val pagerState: PagerState,
    private val density: Density,
    private val scope: CoroutineScope,
    private val onPrevChapter: () -> Unit,
    private val onNextChapter: () -> Unit,
    private val onToggleMenu: () -> Unit,
    private val state: ReaderState,
    private val colors: BrirovexColors,
    private val currentLayout: TextLayoutResult,
) {
    @Composable
    fun PagerScope.Page(i: Int) {
        // An index with no slice gives null, and drawPageText then draws nothing while the title
        // and footer still render.
        val page = pages.getOrNull(i)
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // COVER/CURL: the page underneath is pinned in place against the
                    // pager scroll while the page on top slides over it.
                    val realPage = settings.pageMode
                    val offset = pagerState.currentPageOffsetFraction
                    val current = pagerState.currentPage
                    if (realPage == PageMode.COVER || realPage == PageMode.CURL) {
                        when {
                            // Only pages after the current one are shifted, and only while the
                            // offset is positive; with offset 0.25 and a width of 1080 px,
                            // translationX is -270.
                            i > current -> translationX = -max(offset, 0f) * size.width
                            // A negative offset means a drag back toward the previous page; with
                            // offset -0.2 and a width of 1080 px, the current page gets
                            // translationX +216.
                            i == current && offset < 0 -> translationX = -offset * size.width
                        }
                    }
                    if (realPage == PageMode.CURL) {
                        // The tilt grows with distance from the settled position. With current 3
                        // and offset 0.5, page 3 turns 6 degrees and page 4 turns -6 degrees.
                        rotationY = (current - i + offset) * 12f
                        // Multiplying by the screen density keeps the perspective depth
                        // proportional to the pixel size of the page on every display.
                        cameraDistance = 40f * this@PagedChapterPage.density.density
                    }
                }
                .pointerInput(i, pages.size) {
                    // Keying on i and pages.size restarts the gesture handler whenever the page
                    // index or page count changes, so it never works from a stale list.
                    handlePagedChapterTaps(pages, pagerState, i, scope, onToggleMenu, onPrevChapter, onNextChapter)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = settings.horizontalPadding.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Title strip.
                Text(
                    text = state.chapterTitle,
                    color = colors.textSecondary.copy(alpha = 0.75f),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.height(26.dp),
                )
                // Page body: the chapter layout shifted to this page's first line and clipped.
                Canvas(
                    Modifier.fillMaxWidth().weight(1f),
                    onDraw = { drawPageText(page, currentLayout) },
                )
                // Footer: previous-chapter link on the first page, page counter,
                // next-chapter link on the last page.
                Row(
                    Modifier.fillMaxWidth().height(30.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The side boxes keep a fixed 64 dp width even when empty, so the page counter
                    // stays centred on every page.
                    Box(Modifier.width(64.dp), contentAlignment = Alignment.CenterStart) {
                        // The previous-chapter link appears only on the first page, and only when
                        // an earlier chapter exists.
                        if (i == 0 && state.chapterIndex > 0) {
                            Text(
                                "上一章",
                                color = colors.accent.copy(alpha = 0.9f),
                                fontSize = 13.sp,
                                modifier = Modifier
                                    .clickable { onPrevChapter() }
                                    .padding(vertical = 4.dp),
                            )
                        }
                    }
                    // i is zero-based, so the first of 12 pages reads "1 / 12".
                    Text(
                        text = "${i + 1} / ${pages.size}",
                        color = colors.textSecondary.copy(alpha = 0.5f),
                        fontSize = 10.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f),
                    )
                    Box(Modifier.width(64.dp), contentAlignment = Alignment.CenterEnd) {
                        // The next-chapter link appears only on the last page, and only when the
                        // chapter is not the last in state.chapters.
                        if (i == pages.lastIndex && state.chapterIndex < state.chapters.lastIndex) {
                            Text(
                                "下一章",
                                color = colors.accent.copy(alpha = 0.9f),
                                fontSize = 13.sp,
                                modifier = Modifier
                                    .clickable { onNextChapter() }
                                    .padding(vertical = 4.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Draw the sliced body of one page */
private fun DrawScope.drawPageText(page: PageSlice?, layout: TextLayoutResult) {
    // Returning here means the line lookups below only run when the layout has at least one line.
    if (page == null || layout.lineCount == 0) return
    // The whole chapter layout is drawn, so the clip, at the foot of the page's last line, hides
    // every line above and below this page.
    val bottom = minOf(layout.getLineBottom(page.lineEnd) - layout.getLineTop(page.lineStart), size.height)
    // The clip height is the span from the page's first line top to its last line bottom, capped
    // at the canvas height. With top 400, bottom 1150 and a 700 px canvas, it is min(750, 700) =
    // 700.
    clipRect(top = 0f, left = 0f, right = size.width, bottom = bottom, clipOp = ClipOp.Intersect) {
        // The clip is set in canvas coordinates before this shift. Moving by -400 then puts the
        // page's first line at y 0, inside the unshifted clip.
        translate(left = 0f, top = -layout.getLineTop(page.lineStart)) {
            drawText(layout)
        }
    }
}
