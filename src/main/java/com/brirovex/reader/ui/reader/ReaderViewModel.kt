/*
 * Manages the reading screen for one book. On creation it loads the book, its chapters and saved
 * progress, re-segments the chapters if needed, and opens the start chapter. It publishes
 * everything as one ReaderState flow, with settings coming straight from SettingsRepository.
 * Opening a chapter always saves progress. Page changes save only when the chapter differs from
 * the last saved one or the percent moves past a threshold. Search and settings writes run in
 * viewModelScope.
 */
package com.brirovex.reader.ui.reader

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.brirovex.reader.AppContainer
import com.brirovex.reader.data.model.BookEntity
import com.brirovex.reader.data.model.ChapterEntity
import com.brirovex.reader.data.prefs.PageMode
import com.brirovex.reader.data.prefs.ReaderSettings
import com.brirovex.reader.data.prefs.ReaderTheme
import com.brirovex.reader.data.prefs.SettingsRepository
import com.brirovex.reader.data.repo.BookRepository
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 阅读界面的状态管理。
 *
 * - 阅读进度只在「章节变了」或「百分比变化超过阈值」时才写库，避免
 *   翻页过程中不断写盘。
 */
class ReaderViewModel(
    private val repo: BookRepository,
    private val settingsRepository: SettingsRepository,
    private val bookId: String
) : ViewModel() {

    /**
     * Every change goes through update with copy, so collectors always see a whole ReaderState.
     */
    private val _state = MutableStateFlow(ReaderState())
    val state: StateFlow<ReaderState> = _state.asStateFlow()

    val settings: StateFlow<ReaderSettings> = settingsRepository.settings

    /**
     * Both book and chapters are assigned only in load; until then openChapterInternal returns
     * early and seekTo does nothing.
     */
    private var book: BookEntity? = null
    private var chapters: List<ChapterEntity> = emptyList()

    /** 上一次确定落库时的章节索引与阅读百分比，用于节流。 */
    private var lastPersistedChapter: Int = -1
    /**
     * The -1 values are set before any chapter opens; openChapterInternal replaces them with real
     * values before onPageChanged can compare.
     */
    private var lastPersistedPercent: Float = -1f

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            // Clearing error here lets a second call to load act as a retry.
            _state.update { it.copy(isLoading = true, error = null) }
            val loadedBook = repo.getBook(bookId)
            if (loadedBook == null) {
                _state.update { it.copy(isLoading = false, error = "书籍数据不存在，可能已被删除") }
                return@launch
            }
            book = loadedBook
            _state.update { it.copy(book = loadedBook) }
            val rawChapters = repo.getChapters(bookId)
            if (rawChapters.isEmpty()) {
                _state.update { it.copy(isLoading = false, error = "这本书没有可阅读的章节") }
                return@launch
            }
            // 按需重新切分章节，进度以切分后的结果为准。
            val saved = repo.getProgress(bookId)
            // Later steps use the progress from the result rather than saved, since re-segmenting
            // can change chapter indices.
            val result = repo.resegmentIfNeeded(loadedBook, rawChapters, saved)
            chapters = result.chapters
            // 续读：章节索引限制在当前切分结果的范围内。
            val startChapter = (result.progress?.chapterIndex ?: 0).coerceIn(0, chapters.lastIndex)
            val startOffset = result.progress?.charOffset ?: 0
            openChapterInternal(startChapter, startOffset)
        }
    }

    fun openChapter(index: Int, offset: Int = 0) {
        viewModelScope.launch { openChapterInternal(index, offset) }
    }

    private suspend fun openChapterInternal(index: Int, offset: Int) {
        val b = book ?: return
        if (chapters.isEmpty()) return
        val safeIndex = index.coerceIn(0, chapters.lastIndex)
        // Search results are cleared and isLoading set before the text loads, so the screen can
        // show the new chapter index straight away.
        _state.update {
            it.copy(
                isLoading = true,
                chapters = chapters,
                chapterIndex = safeIndex,
                charOffset = offset,
                searchResults = emptyList()
            )
        }
        val chapterText = repo.loadChapterText(b, chapters[safeIndex])
        // Example: chapter 2 of 10, offset 500 in a 2000-char text gives (2 + 0.25) / 10 = 0.225.
        // coerceAtLeast(1) avoids dividing by zero on empty text.
        val percent = ((safeIndex + offset.toFloat() / chapterText.length.coerceAtLeast(1)) / chapters.size)
            .coerceIn(0f, 1f)
        // 章节刚打开时位置被精确确认，作为节流基准之一。
        lastPersistedChapter = safeIndex
        lastPersistedPercent = percent
        _state.update {
            it.copy(
                isLoading = false,
                chapters = chapters,
                chapterIndex = safeIndex,
                text = chapterText,
                charOffset = offset.coerceIn(0, chapterText.length),
                percent = percent
            )
        }
        // 打开章节本身就是一次进度变化，直接落库。
        repo.updateProgress(bookId, safeIndex, offset, percent)
    }

    fun nextChapter() {
        val current = _state.value
        // Uses the index in state rather than a separate field, so it stays a no-op on the last
        // chapter.
        if (current.chapterIndex < chapters.lastIndex) {
            openChapter(current.chapterIndex + 1, 0)
        }
    }

    fun prevChapter() {
        val current = _state.value
        if (current.chapterIndex > 0) {
            openChapter(current.chapterIndex - 1, 0)
        }
    }

    /** 页面变化时更新全书百分比并按需落库。 */
    fun onPageChanged(charOffset: Int) {
        val current = _state.value
        // An empty text means no chapter has opened yet, so there is nothing to measure against.
        if (current.text.isEmpty()) return
        val percent = ((current.chapterIndex + charOffset.toFloat() / current.text.length.coerceAtLeast(1)) /
            chapters.size.coerceAtLeast(1))
            .coerceIn(0f, 1f)
        _state.update { it.copy(charOffset = charOffset, percent = percent) }
        // 节流：只有章节变了或百分比变化超过阈值才落库。避免连续翻页写盘。
        val chapterChanged = lastPersistedChapter != current.chapterIndex
        val percentDelta = abs(percent - lastPersistedPercent)
        // Example: 10 chapters of 2000 chars; moving the offset from 500 to 560 changes the
        // percent by 60/2000/10 = 0.003, which is above 0.002, so progress is written.
        if (chapterChanged || percentDelta > PERSIST_PERCENT_DELTA) {
            lastPersistedChapter = current.chapterIndex
            lastPersistedPercent = percent
            // The baseline is updated synchronously before the write is launched, so quick calls
            // in a row do not queue duplicate writes.
            viewModelScope.launch {
                repo.updateProgress(bookId, current.chapterIndex, charOffset, percent)
            }
        }
    }

    /** 按全书百分比（0..1）跳转到对应章节。 */
    fun seekTo(percent: Float) {
        if (chapters.isEmpty()) return
        // The 0.999 cap maps 1.0 to the last chapter. Example: with 10 chapters, 0.45 gives 4 and
        // 1.0 gives 9. The chapter always opens at offset 0.
        val target = (percent.coerceIn(0f, 0.999f) * chapters.size).toInt()
        openChapter(target.coerceIn(0, chapters.lastIndex))
    }

    fun search(keyword: String) {
        val b = book ?: return
        // A blank keyword clears the results synchronously without calling the repository.
        if (keyword.isBlank()) {
            _state.update { it.copy(searchResults = emptyList(), isSearching = false) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isSearching = true) }
            val hits = repo.searchInBook(b, keyword)
            _state.update { it.copy(searchResults = hits, isSearching = false) }
        }
    }

    // —— 设置项的快捷写入 ——
    fun updateFontSize(size: Int) { viewModelScope.launch { settingsRepository.setFontSize(size) } }
    fun updateLineHeight(value: Float) { viewModelScope.launch { settingsRepository.setLineHeight(value) } }
    fun updateTheme(theme: ReaderTheme) { viewModelScope.launch { settingsRepository.setTheme(theme) } }
    fun updatePageMode(mode: PageMode) { viewModelScope.launch { settingsRepository.setPageMode(mode) } }
    fun updateFollowSystemBrightness(enabled: Boolean) {
        viewModelScope.launch { settingsRepository.setFollowSystemBrightness(enabled) }
    }
    fun updateScreenDim(value: Float) { viewModelScope.launch { settingsRepository.setScreenDim(value) } }
    fun updateKeepScreenOn(enabled: Boolean) { viewModelScope.launch { settingsRepository.setKeepScreenOn(enabled) } }
    fun updateSerif(useSerif: Boolean) { viewModelScope.launch { settingsRepository.setUseSerif(useSerif) } }

    companion object {
        /** 进度落库的百分比阈值：变化量不到这个数就不写库（约占全书的 0.2%）。 */
        private const val PERSIST_PERCENT_DELTA = 0.002f

        /**
         * Builds the ViewModel from the container's repositories, with the bookId fixed for its
         * whole life.
         */
        fun factory(container: AppContainer, bookId: String): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    ReaderViewModel(container.bookRepository, container.settingsRepository, bookId)
                }
            }
    }
}
