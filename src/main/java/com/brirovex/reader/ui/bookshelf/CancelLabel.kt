package com.brirovex.reader.ui.bookshelf

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.brirovex.reader.ui.theme.BrirovexColors

/**
 * Cancel label in the secondary text color. It holds no state beyond the colors.
 */
@Suppress("FunctionName")
internal class CancelLabel(
    private val colors: BrirovexColors,
) : RowScope.(Composer, Int) -> Unit {

    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Same skip rule as the select-all label: changed = 0x10 can skip, and any value with 0x01
        // set redraws.
        if ((changed and 0x11) != 0x10 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1509545169,
                    changed,
                    -1,
                    "com.brirovex.reader.ui.bookshelf.BookshelfScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BookshelfScreen.kt:209)",
                )
            }
            Text(
                text = "\u53d6\u6d88",
                color = colors.textSecondary,
                composer = composer,
                changed = 6,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
