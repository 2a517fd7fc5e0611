/*
 * Function object that forwards each follow-system-brightness toggle to the reader view model.
 */
package com.brirovex.reader.ui.reader

internal class FollowSystemBrightnessUpdater(
    private val viewModel: ReaderViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.updateFollowSystemBrightness(enabled)
    }
}
