/*
 * Function object that passes each chosen reader theme straight to the view model's updateTheme.
 */
package com.brirovex.reader.ui.reader

import com.brirovex.reader.data.prefs.ReaderTheme

internal class ThemeUpdater(
    private val viewModel: ReaderViewModel,
) : (ReaderTheme) -> Unit {
    override fun invoke(theme: ReaderTheme) {
        viewModel.updateTheme(theme)
    }
}
