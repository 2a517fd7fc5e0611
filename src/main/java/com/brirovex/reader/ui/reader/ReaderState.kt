/*
 * Holds one immutable snapshot of the reader screen, from loading and error flags to chapter text,
 * position and search results.
 */
package com.brirovex.reader.ui.reader

import com.brirovex.reader.data.model.BookEntity
import com.brirovex.reader.data.model.ChapterEntity
import com.brirovex.reader.data.model.SearchHit

data class ReaderState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val book: BookEntity? = null,
    val chapters: List<ChapterEntity> = emptyList(),
    val chapterIndex: Int = 0,
    val text: String = "",
    val charOffset: Int = 0,
    val percent: Float = 0f,
    val searchResults: List<SearchHit> = emptyList(),
    val isSearching: Boolean = false,
) {
    /**
     * getOrNull gives an empty title, not an exception, while chapters is empty or chapterIndex is
     * out of range.
     */
    val chapterTitle: String get() = chapters.getOrNull(chapterIndex)?.title.orEmpty()
    val bookTitle: String get() = book?.title.orEmpty()
}
