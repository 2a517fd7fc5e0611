/*
 * Cuts a laid-out text into pages by pixel height, then maps a character offset back to a page
 * index. pageIndexOf relies on the pages that splitPages produces, which are in order of rising
 * charStart.
 */
package com.brirovex.reader.ui.reader

import androidx.compose.ui.text.TextLayoutResult

/**
 * 把已排好版的 [TextLayoutResult] 按页高度切页。
 *
 * 纯按像素：尽量完整地把行放进一页；单行若比一页还高，
 * 强制占一页，避免死循环。
 */
fun splitPages(layout: TextLayoutResult, pageHeight: Int): List<PageSlice> {
    if (layout.lineCount == 0) {
        // An empty layout still yields one empty page, so callers always have a page to show.
        return listOf(PageSlice(0, 0, 0, 0))
    }
    // A zero or negative height is raised to 1 so the fit test below stays meaningful.
    val safeHeight = pageHeight.coerceAtLeast(1)
    val pages = ArrayList<PageSlice>()
    var lineStart = 0
    while (lineStart < layout.lineCount) {
        val topY = layout.getLineTop(lineStart)
        var lineEnd = lineStart
        // Heights are measured from the first line's top. For example, with a top of 100 and a
        // height of 500, a line ending at 600 still fits.
        while (lineEnd + 1 < layout.lineCount &&
            layout.getLineBottom(lineEnd + 1) - topY <= safeHeight
        ) {
            lineEnd++
        }
        // lineEnd >= lineStart 恒成立，保证循环前进
        pages.add(
            PageSlice(
                lineStart = lineStart,
                lineEnd = lineEnd,
                charStart = layout.getLineStart(lineStart),
                charEnd = layout.getLineEnd(lineEnd, false),
            ),
        )
        lineStart = lineEnd + 1
    }
    return pages.ifEmpty { listOf(PageSlice(0, 0, 0, 0)) }
}

/** 返回包含 [charOffset] 的页下标（找不到回 0）。 */
fun pageIndexOf(pages: List<PageSlice>, charOffset: Int): Int {
    if (pages.isEmpty()) return 0
    // The scan runs backward, so the last page starting at or before the offset wins. Offsets
    // before every start return 0.
    for (i in pages.indices.reversed()) {
        if (pages[i].charStart <= charOffset) return i.coerceIn(0, pages.lastIndex)
    }
    return 0
}
