package com.brirovex.reader

import android.content.Context
import androidx.room.Room
import com.brirovex.reader.data.db.BrirovexDatabase
import com.brirovex.reader.data.prefs.SettingsRepository
import com.brirovex.reader.data.repo.BookRepository

/** The app's shared objects: one database and the two repositories the view models take. */
class AppContainer(context: Context) {
    private val db = Room.databaseBuilder(context, BrirovexDatabase::class.java, "brirovex.db").build()
    val bookRepository = BookRepository(context, db)
    val settingsRepository = SettingsRepository(context)
}
