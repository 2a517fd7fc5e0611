/*
 * Exposes viewModel.clearSelection as a no-argument function value that forwards each call.
 */
package com.brirovex.reader.ui.bookshelf

internal class ClearSelectionFunction(
    private val viewModel: BookshelfViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.clearSelection()
    }
}
