/*
 * Renders a fixed text label in the theme's secondary text color, as a callable object that holds
 * the colors it is given.
 */
package com.brirovex.reader.ui.bookshelf

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.brirovex.reader.ui.theme.BrirovexColors

internal class CancelLabel(
    private val colors: BrirovexColors,
) {

    @Composable
    operator fun invoke() {
        Text(
            text = "\u53d6\u6d88",
            color = colors.textSecondary,
        )
    }
}
