package com.brirovex.reader.data.model

import androidx.room.Embedded
import androidx.room.Relation

/** A book with its progress row, or null when it has none. */
data class BookWithProgress(
    @Embedded val book: BookEntity,
    @Relation(parentColumn = "id", entityColumn = "bookId")
    val progress: ProgressEntity?,
)
