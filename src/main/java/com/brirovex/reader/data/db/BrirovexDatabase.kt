/*
 * Room database with the books, chapters and progress tables, each reached through its DAO, at
 * schema version 1 with no exported schema file.
 */
package com.brirovex.reader.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.brirovex.reader.data.model.BookEntity
import com.brirovex.reader.data.model.ChapterEntity
import com.brirovex.reader.data.model.ProgressEntity

@Database(
    entities = [BookEntity::class, ChapterEntity::class, ProgressEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class BrirovexDatabase : RoomDatabase() {
    abstract fun bookDao(): BookDao
    abstract fun chapterDao(): ChapterDao
    abstract fun progressDao(): ProgressDao
}
