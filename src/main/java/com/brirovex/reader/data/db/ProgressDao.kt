/*
 * Keeps one progress row per book: upsert inserts or replaces by the bookId key, and get returns
 * null before any save.
 */
package com.brirovex.reader.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.brirovex.reader.data.model.ProgressEntity

@Dao
interface ProgressDao {
    @Upsert
    suspend fun upsert(progress: ProgressEntity)

    @Query("SELECT * FROM progress WHERE bookId = :bookId")
    suspend fun get(bookId: String): ProgressEntity?

    @Query("DELETE FROM progress WHERE bookId = :bookId")
    suspend fun delete(bookId: String)
}
