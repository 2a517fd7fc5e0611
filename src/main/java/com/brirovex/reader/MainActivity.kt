/*
 * Runs the whole app as one Compose tree. The activity takes the shared container from the
 * application and collects the settings flow to pick the theme. Two saveable state values then
 * choose what is shown: the settings screen, the reader for the open book, or the bookshelf.
 * Because the values are saveable, the chosen screen survives activity recreation.
 */
package com.brirovex.reader

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brirovex.reader.ui.bookshelf.BookshelfScreen
import com.brirovex.reader.ui.bookshelf.BookshelfViewModel
import com.brirovex.reader.ui.reader.ReaderScreen
import com.brirovex.reader.ui.reader.ReaderViewModel
import com.brirovex.reader.ui.settings.SettingsScreen
import com.brirovex.reader.ui.theme.BrirovexTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as BrirovexApp).container
        setContent {
            val settings by container.settingsRepository.settings.collectAsStateWithLifecycle()
            // The reader theme colours the whole app. Settings open over the bookshelf or the
            // reader, and their back returns there.
            var openBookId by rememberSaveable { mutableStateOf<String?>(null) }
            var settingsOpen by rememberSaveable { mutableStateOf(false) }
            BrirovexTheme(settings.theme) {
                // Copying the delegated state into a local val lets the null check below
                // smart-cast it to String.
                val bookId = openBookId
                // Settings is checked first, so opening it from the reader keeps openBookId, and
                // closing it lands back in that book.
                when {
                    settingsOpen -> SettingsScreen(container.settingsRepository, onBack = { settingsOpen = false })
                    // Keying viewModel by bookId gives each book its own ReaderViewModel; without
                    // the key, a second book would get the first one's instance.
                    bookId != null -> ReaderScreen(
                        viewModel(key = bookId, factory = ReaderViewModel.factory(container, bookId)),
                        onBack = { openBookId = null },
                        onPageAction = { settingsOpen = true },
                    )
                    else -> BookshelfScreen(
                        viewModel(factory = BookshelfViewModel.factory(container)),
                        onOpenBook = { openBookId = it },
                        onOpenSettings = { settingsOpen = true },
                    )
                }
            }
        }
    }
}
