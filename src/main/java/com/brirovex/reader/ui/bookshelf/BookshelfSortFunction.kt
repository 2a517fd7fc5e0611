/*
 * Exposes viewModel.setSort as a (BookSort) -> Unit value, so each call passes the chosen sort
 * straight through unchanged.
 */
package com.brirovex.reader.ui.bookshelf

internal class BookshelfSortFunction(
    private val viewModel: BookshelfViewModel,
) : (BookSort) -> Unit {

    override fun invoke(sort: BookSort) {
        viewModel.setSort(sort)
    }
}
