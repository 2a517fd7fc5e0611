package com.brirovex.reader.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A book on the shelf; [id] is a UUID string, and [filePath] is the app's private copy. */
@Entity(tableName = "books")
data class BookEntity(
    @PrimaryKey val id: String,
    val title: String,
    val author: String,
    /** "TXT" or "EPUB". */
    val format: String,
    val filePath: String,
    val fileSize: Long,
    val coverPath: String?,
    val charset: String?,
    val addedAt: Long,
    val lastOpenedAt: Long,
    val chapterCount: Int,
)
