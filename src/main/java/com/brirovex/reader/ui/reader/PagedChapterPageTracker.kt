/*
 * Reports the starting character offset of the pager's current page each time that page index
 * changes, suspending until the collecting coroutine is cancelled.
 */
package com.brirovex.reader.ui.reader

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun trackPagedChapterPage(
    pagerState: PagerState,
    pages: List<PageSlice>,
    onPageChanged: (Int) -> Unit,
) {
    // getOrNull skips indices with no matching slice, such as any page while pages is empty.
    snapshotFlow { pagerState.currentPage }
        .distinctUntilChanged()
        .collect { pageIndex ->
            pages.getOrNull(pageIndex)?.let { onPageChanged(it.charStart) }
        }
}
