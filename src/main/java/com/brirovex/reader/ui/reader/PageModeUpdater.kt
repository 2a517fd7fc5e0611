/*
 * Function object that passes each selected page mode straight to the reader view model's
 * updatePageMode.
 */
package com.brirovex.reader.ui.reader

import com.brirovex.reader.data.prefs.PageMode

internal class PageModeUpdater(
    private val viewModel: ReaderViewModel,
) : (PageMode) -> Unit {
    override fun invoke(mode: PageMode) {
        viewModel.updatePageMode(mode)
    }
}
