/*
 * Function object that forwards each keep-screen-on toggle to the view model.
 */
package com.brirovex.reader.ui.reader

internal class KeepScreenOnUpdater(
    private val viewModel: ReaderViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateKeepScreenOn(enabled)
    }
}
