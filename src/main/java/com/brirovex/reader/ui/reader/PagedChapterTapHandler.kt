/*
 * Turns taps on a paged chapter into page turns, chapter jumps or a menu toggle, depending on
 * where along the width the tap lands.
 */
package com.brirovex.reader.ui.reader

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun PointerInputScope.handlePagedChapterTaps(
    pages: List<PageSlice>,
    pagerState: PagerState,
    index: Int,
    scope: CoroutineScope,
    onToggleMenu: () -> Unit,
    onPrevChapter: () -> Unit,
    onNextChapter: () -> Unit,
) {
    // Left 30% pages back, right 30% pages forward, the middle toggles the menu.
    detectTapGestures { offset ->
        val w = size.width.toFloat()
        // For example, with a width of 1000 px, x=250 pages back, x=800 pages forward, and x=700
        // exactly falls through to the menu toggle.
        when {
            offset.x < w * 0.3f -> {
                // On the first page (index 0), a left tap moves to the previous chapter.
                if (index > 0) scope.launch { pagerState.animateScrollToPage(index - 1) }
                else onPrevChapter()
            }
            offset.x > w * 0.7f -> {
                // On the last page, or when pages is empty (lastIndex is -1), a right tap moves to
                // the next chapter.
                if (index < pages.lastIndex) scope.launch { pagerState.animateScrollToPage(index + 1) }
                else onNextChapter()
            }
            else -> onToggleMenu()
        }
    }
}
