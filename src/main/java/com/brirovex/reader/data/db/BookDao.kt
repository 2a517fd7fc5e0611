/*
 * Room queries for the books table. The shelf observes every book with its progress as a Flow, and
 * single-row calls look up, insert, touch, update and delete books by id.
 */
package com.brirovex.reader.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.brirovex.reader.data.model.BookEntity
import com.brirovex.reader.data.model.BookWithProgress
import kotlinx.coroutines.flow.Flow

@Dao
interface BookDao {
    @Transaction
    @Query("SELECT * FROM books")
    fun observeBooks(): Flow<List<BookWithProgress>>

    /**
     * A duplicate is the same title with the same byte size; the first match or null is returned.
     */
    @Query("SELECT * FROM books WHERE title = :title AND fileSize = :size LIMIT 1")
    suspend fun findDuplicate(title: String, size: Long): BookEntity?

    @Insert
    suspend fun insert(book: BookEntity)

    @Query("SELECT * FROM books WHERE id = :id")
    suspend fun getById(id: String): BookEntity?

    @Query("DELETE FROM books WHERE id = :id")
    suspend fun delete(id: String)

    @Query("UPDATE books SET lastOpenedAt = :time WHERE id = :id")
    suspend fun touch(id: String, time: Long)

    @Update
    suspend fun update(book: BookEntity)
}
