/*
 * Writes and reads a book's chapters by bookId; index is backquoted in the query because INDEX is
 * an SQL keyword.
 */
package com.brirovex.reader.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.brirovex.reader.data.model.ChapterEntity

@Dao
interface ChapterDao {
    @Insert
    suspend fun insertAll(chapters: List<ChapterEntity>)

    @Query("SELECT * FROM chapters WHERE bookId = :bookId ORDER BY `index`")
    suspend fun getChapters(bookId: String): List<ChapterEntity>

    @Query("DELETE FROM chapters WHERE bookId = :bookId")
    suspend fun deleteByBook(bookId: String)
}
