/*
 * Adapts a per-chapter key function into a lookup by index over a fixed list of chapters.
 */
package com.brirovex.reader.ui.reader

import com.brirovex.reader.data.model.ChapterEntity

class ChapterListKeyAt(
    private val key: (ChapterEntity) -> Any,
    private val items: List<ChapterEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
