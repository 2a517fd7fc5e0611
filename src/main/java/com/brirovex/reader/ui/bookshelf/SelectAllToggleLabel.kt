package com.brirovex.reader.ui.bookshelf

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.brirovex.reader.ui.theme.BrirovexColors

/**
 * Label for the select-all button, in the accent color. Its text follows allSelected, which is
 * fixed when the label is built.
 */
@Suppress("FunctionName")
internal class SelectAllToggleLabel(
    private val allSelected: Boolean,
    private val colors: BrirovexColors,
) : RowScope.(Composer, Int) -> Unit {

    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips only when the flags mark the call unchanged (0x10 set, 0x01 clear) and the
        // composer is skipping. For example, changed = 0x10 can skip, but 0x11 always redraws.
        if ((changed and 0x11) != 0x10 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -105848998,
                    changed,
                    -1,
                    "com.brirovex.reader.ui.bookshelf.BookshelfScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BookshelfScreen.kt:203)",
                )
            }
            Text(
                text = if (allSelected) {
                    "\u53d6\u6d88\u5168\u9009"
                } else {
                    "\u5168\u9009"
                },
                color = colors.accent,
                composer = composer,
                changed = 0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
