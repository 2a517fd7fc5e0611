package com.brirovex.reader.data.model

import androidx.room.Entity

/**
 * One chapter of a book. TXT chapters are the byte range [startOffset, endOffset) of the UTF-8
 * copy, with null [href] and [content]; EPUB chapters carry their prepared body in [content].
 */
@Entity(tableName = "chapters", primaryKeys = ["bookId", "index"])
data class ChapterEntity(
    val bookId: String,
    val index: Int,
    val title: String,
    val startOffset: Long,
    val endOffset: Long,
    val href: String?,
    val content: String?,
)
