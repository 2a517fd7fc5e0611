/*
 * Lays out a chapter's whole text with the given style at widthPx wide and unbounded height,
 * returning the layout result for later use.
 */
package com.brirovex.reader.ui.reader

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Measurements are serialized through the mutex; a failed measurement yields null.
internal suspend fun measurePagedChapter(
    measureMutex: Mutex,
    measurer: TextMeasurer,
    state: ReaderState,
    style: TextStyle,
    widthPx: Int,
): TextLayoutResult? = measureMutex.withLock {
    // The text is wrapped as a plain AnnotatedString with no spans, so the one style applies
    // uniformly to the entire chapter.
    runCatching {
        measurer.measure(
            text = AnnotatedString(state.text),
            style = style,
            constraints = Constraints(maxWidth = widthPx),
        )
    }.getOrNull()
}
