/*
 * Holds the bookshelf screen's state: search text, sort order, a set of selected book ids and
 * import progress. The visible list comes from combining the repository's books with the query and
 * sort. Deleting works on the current selection. Importing walks the given URIs one at a time and
 * reports progress through importState, which keeps a final summary until dismissImportResult
 * resets it.
 */
package com.brirovex.reader.ui.bookshelf

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.brirovex.reader.AppContainer
import com.brirovex.reader.data.model.BookWithProgress
import com.brirovex.reader.data.prefs.SettingsRepository
import com.brirovex.reader.data.repo.BookRepository
import com.brirovex.reader.data.repo.ImportResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BookshelfViewModel(
    private val repo: BookRepository,
    private val settings: SettingsRepository,
) : ViewModel() {

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _sort = MutableStateFlow(BookSort.RECENT)
    val sort: StateFlow<BookSort> = _sort.asStateFlow()

    private val _selection = MutableStateFlow<Set<String>>(emptySet())
    val selection: StateFlow<Set<String>> = _selection.asStateFlow()

    private val _importState = MutableStateFlow(ImportUiState())
    val importState: StateFlow<ImportUiState> = _importState.asStateFlow()

    /**
     * Recomputed whenever the repository list, query or sort changes. It stays active for 5
     * seconds after the last collector leaves, and starts as an empty list before the first
     * result.
     */
    val books: StateFlow<List<BookWithProgress>> = combine(repo.books, _query, _sort) { all, q, s ->
        val filtered = if (q.isBlank()) all else all.filter {
            it.book.title.contains(q, ignoreCase = true) || it.book.author.contains(q, ignoreCase = true)
        }
        when (s) {
            // Latest of last reading time and time added.
            BookSort.RECENT -> filtered.sortedByDescending { maxOf(it.progress?.updatedAt ?: 0L, it.book.addedAt) }
            BookSort.ADDED -> filtered.sortedByDescending { it.book.addedAt }
            // Lowercasing the title makes the order ignore case, so "apple" and "Banana" sort as
            // a, b.
            BookSort.TITLE -> filtered.sortedBy { it.book.title.lowercase() }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun setQuery(value: String) { _query.value = value }
    fun setSort(value: BookSort) { _sort.value = value }

    fun toggleSelection(bookId: String) {
        // update applies the toggle as a single atomic read-modify-write, so a fast double tap
        // adds the id and then removes it again.
        _selection.update { if (bookId in it) it - bookId else it + bookId }
    }

    fun clearSelection() { _selection.value = emptySet() }
    fun selectAll(bookIds: List<String>) { _selection.value = bookIds.toSet() }

    fun deleteSelected() {
        // The ids are captured before launching, so taps during deletion do not change what gets
        // deleted. The selection is cleared only after every delete returns.
        val ids = _selection.value
        if (ids.isEmpty()) return
        viewModelScope.launch {
            ids.forEach { repo.deleteBook(it) }
            _selection.value = emptySet()
        }
    }

    fun importBooks(uris: List<Uri>) {
        // Empty lists are ignored, and so are calls made while importState reports a running
        // import.
        if (uris.isEmpty() || _importState.value.running) return
        viewModelScope.launch {
            _importState.value = ImportUiState(running = true, total = uris.size)
            val failures = mutableListOf<String>()
            var success = 0
            // The encoding is read once per batch, so a settings change during an import applies
            // only to the next batch.
            val encoding = settings.settings.value.txtEncoding.toCharset()
            uris.forEachIndexed { index, uri ->
                _importState.update { it.copy(current = index + 1, percent = 0f) }
                // Only Success counts toward successCount. Duplicate and Failure results each add
                // one message.
                when (val r = repo.importBook(uri, encoding) { p ->
                    _importState.update { s -> s.copy(percent = p.coerceIn(0f, 1f)) }
                }) {
                    is ImportResult.Success -> success++
                    is ImportResult.Duplicate -> failures += "《${r.title}》已在书架中"
                    is ImportResult.Failure -> failures += "《${r.title}》${r.reason}"
                }
            }
            // Replaces the progress state with a summary; done stays true until the result is
            // dismissed.
            _importState.value = ImportUiState(
                running = false, done = true, total = uris.size, current = uris.size,
                successCount = success, messages = failures,
            )
        }
    }

    fun dismissImportResult() { _importState.value = ImportUiState() }

    companion object {
        /**
         * Builds the view model from the container's book and settings repositories.
         */
        fun factory(container: AppContainer): ViewModelProvider.Factory = viewModelFactory {
            initializer { BookshelfViewModel(container.bookRepository, container.settingsRepository) }
        }
    }
}
