/*
 * Renders the select-all toggle's text in the accent color, choosing between two fixed literals by
 * the allSelected flag captured at construction.
 */
package com.brirovex.reader.ui.bookshelf

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.brirovex.reader.ui.theme.BrirovexColors

internal class SelectAllToggleLabel(
    private val allSelected: Boolean,
    private val colors: BrirovexColors,
) {

    @Composable
    operator fun invoke() {
        Text(
            text = if (allSelected) {
                "\u53d6\u6d88\u5168\u9009"
            } else {
                "\u5168\u9009"
            },
            color = colors.accent,
        )
    }
}
