/*
 * Adapts a per-item key lambda so that it takes an index, reading the book at that position from
 * items.
 */
package com.brirovex.reader.ui.bookshelf

import com.brirovex.reader.data.model.BookWithProgress

class ItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<BookWithProgress>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
