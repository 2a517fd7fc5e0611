/*
 * Function object that forwards each serif toggle to the view model.
 */
package com.brirovex.reader.ui.reader

internal class SerifUpdater(
    private val viewModel: ReaderViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateSerif(enabled)
    }
}
