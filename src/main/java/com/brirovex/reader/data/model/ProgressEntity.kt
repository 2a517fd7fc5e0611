package com.brirovex.reader.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Reading progress, one row per book. */
@Entity(tableName = "progress")
data class ProgressEntity(
    @PrimaryKey val bookId: String,
    val chapterIndex: Int,
    val charOffset: Int,
    val percent: Float,
    val updatedAt: Long,
    val totalReadMs: Long,
)
