/*
 * Adapts a per-item grid span lambda so that it takes an index, passing the caller's span scope
 * through along with the book found at that index.
 */
package com.brirovex.reader.ui.bookshelf

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.brirovex.reader.data.model.BookWithProgress

class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<BookWithProgress>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside the bounds of items throws from List.get and does not fall back to a
        // default span.
        return span(scope, items[index])
    }
}
