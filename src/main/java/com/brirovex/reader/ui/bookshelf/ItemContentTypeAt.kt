/*
 * Adapts a per-item content-type lambda so that it takes a list index and looks up that book in
 * items.
 */
package com.brirovex.reader.ui.bookshelf

import com.brirovex.reader.data.model.BookWithProgress

class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<BookWithProgress>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // The index must lie within the bounds of items, because List.get throws for any index
        // outside them.
        return contentType(items[index])
    }
}
