package com.brirovex.reader.ui.bookshelf

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.brirovex.reader.data.model.BookWithProgress

/**
 * Draws one book card in the grid and builds its click handlers. The items list must match the one
 * the grid was given.
 */
@Suppress("FunctionName")
class BookshelfItemContent(
    private val items: List<BookWithProgress>,
    private val selectionState: State<Set<String>>,
    private val onOpenBook: (String) -> Unit,
    private val viewModel: BookshelfViewModel,
) : LazyGridItemScope.(Int, Composer, Int) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
        @Suppress("NAME_SHADOWING")
        var changed = changed
        // The low bits hold the scope's change state. When it is unknown (zero), the composer is
        // asked: 4 means changed, 2 means unchanged.
        if ((changed and 0x6) == 0) {
            changed = changed or if (composer.changed(scope)) 4 else 2
        }
        // The same check is made for index in the next bits: 32 means changed, 16 unchanged. For
        // example, scope unchanged and index changed gives 2 or 32 = 34.
        if ((changed and 0x30) == 0) {
            changed = changed or if (composer.changed(index)) 32 else 16
        }
        // Skips only when these flags show no change and the composer allows skipping.
        if ((changed and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    699646206,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)",
                )
            }
            val item = items[index]
            composer.startReplaceGroup(-1516128309)
            // Both values read selectionState, so a change in the selection recomposes the card.
            val selected = selectionState.value.contains(item.book.id)
            val selectionMode = selectionState.value.isNotEmpty()
            // Click opens the book, or toggles it while a selection is active.
            composer.startReplaceGroup(920931248)
            // If any of these inputs changes, the click lambda is rebuilt, so it never holds an
            // old item or callback.
            val clickInputsChanged = composer.changed(selectionState) or composer.changed(onOpenBook) or
                composer.changed(item) or composer.changedInstance(viewModel)
            var onClick = composer.rememberedValue()
            if (clickInputsChanged || onClick === Composer.Empty) {
                onClick = {
                    if (selectionState.value.isEmpty()) {
                        onOpenBook(item.book.id)
                    } else {
                        viewModel.toggleSelection(item.book.id)
                    }
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            // Long click always toggles the selection.
            composer.startReplaceGroup(920939089)
            val longClickInputsChanged = composer.changedInstance(viewModel) or composer.changed(item)
            var onLongClick = composer.rememberedValue()
            if (longClickInputsChanged || onLongClick === Composer.Empty) {
                onLongClick = {
                    viewModel.toggleSelection(item.book.id)
                }
                composer.updateRememberedValue(onLongClick)
            }
            composer.endReplaceGroup()
            BookCard(
                book = item,
                selected = selected,
                selectionMode = selectionMode,
                onClick = onClick as () -> Unit,
                onLongClick = onLongClick as () -> Unit,
                composer = composer,
                changed = 0,
            )
            // Closes the group opened before the item was read. It must stay paired with that
            // start.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
