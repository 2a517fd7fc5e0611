package com.brirovex.reader.ui.bookshelf

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Shows the search field for the bookshelf. It reads queryState on every run, so a new query
 * recomposes this content.
 */
@Suppress("FunctionName")
internal class BookshelfSearchContent(
    private val viewModel: BookshelfViewModel,
    private val queryState: State<String>,
) : (AnimatedVisibilityScope, Composer, Int) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: AnimatedVisibilityScope,
        composer: Composer,
        changed: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                -232435005,
                changed,
                -1,
                "com.brirovex.reader.ui.bookshelf.BookshelfScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BookshelfScreen.kt:134)",
            )
        }
        val query = queryState.value
        // Each start of a replace group must be paired with an end, and the key must stay fixed.
        // Otherwise the remembered slots go out of line.
        composer.startReplaceGroup(921137723)
        // The callback is remembered and only rebuilt when the view model instance changes.
        val viewModelChanged = composer.changedInstance(viewModel)
        var onQueryChange = composer.rememberedValue()
        // Composer.Empty marks the first run, when nothing has been remembered yet.
        if (viewModelChanged || onQueryChange === Composer.Empty) {
            onQueryChange = viewModel::setQuery
            composer.updateRememberedValue(onQueryChange)
        }
        composer.endReplaceGroup()
        SearchField(
            query = query,
            onQueryChange = onQueryChange as (String) -> Unit,
            composer = composer,
            changed = 0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
