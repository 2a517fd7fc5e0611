/*
 * Adapts a per-chapter content-type function into a lookup by index over a fixed list; an
 * out-of-range index throws.
 */
package com.brirovex.reader.ui.reader

import com.brirovex.reader.data.model.ChapterEntity

class ChapterListContentTypeAt(
    private val contentType: (ChapterEntity) -> Any?,
    private val items: List<ChapterEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
