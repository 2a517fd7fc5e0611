package com.brirovex.reader.data.model

/** One match of a search inside a book; [offset] is the match's position in the chapter text. */
data class SearchHit(
    val chapterIndex: Int,
    val chapterTitle: String,
    val snippet: String,
    val offset: Int,
)
