/*
 * Converts each emitted scroll value to a character offset in the reader text and reports it.
 */
package com.brirovex.reader.ui.reader

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollProgressCollector(
    private val state: ReaderState,
    private val onProgress: (Int) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The multiplication is done in Long to avoid overflow, so length 1000 and value 50 give
        // 250.
        val index = (state.text.length.toLong() * value / 200L).toInt()
        onProgress(index.coerceIn(0, state.text.length))
    }
}
