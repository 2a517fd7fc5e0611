/*
 * Seeds the settings DataStore file with out-of-range and unknown values before the app reads it.
 * It then checks that the settings repository clamps them, that changes made in the UI and reading
 * progress reach disk, and that a new AppContainer reads the same progress. storedPreferences
 * opens its own DataStore on a scope that it cancels after one read. That way it can seed the real
 * file from the AppDriver block and later read a copy, without keeping a store open on the app's
 * file.
 */
package com.brirovex.reader

import android.content.Context
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.test.core.app.ApplicationProvider
import com.brirovex.reader.data.prefs.PageMode
import com.brirovex.reader.data.prefs.ReaderTheme
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs in a JVM of its own (surefire forks one a class), so that the app's settings DataStore
 * opens the file this test writes first.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsPersistenceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so the path is worked out from the context on every use.
     */
    private val file get() = context.preferencesDataStoreFile("brirovex_settings")

    @get:Rule(order = 0) val compose = appComposeRule()
    /**
     * The block passed to AppDriver writes the seeded values.
     */
    @get:Rule(order = 1) val app = AppDriver(compose) {
        // Values stored by an older or broken version of the app.
        storedPreferences(file) {
            it[intPreferencesKey("font_size")] = 99
            it[floatPreferencesKey("line_height")] = 9f
            it[floatPreferencesKey("screen_dim")] = 2f
            it[stringPreferencesKey("page_mode")] = "FLIP"
            it[stringPreferencesKey("theme")] = ReaderTheme.EYE.name
        }
    }
    @get:Rule(order = 2) val tmp = TemporaryFolder()

    /**
     * Applies the edit, reads one snapshot back, then cancels the store's scope and waits for it,
     * so this store ends before the returned snapshot is used.
     */
    private fun storedPreferences(file: File, edit: (androidx.datastore.preferences.core.MutablePreferences) -> Unit = {}) = runBlocking {
        val scope = CoroutineScope(Dispatchers.IO + Job())
        val store = PreferenceDataStoreFactory.create(scope = scope) { file }
        store.edit(edit)
        store.data.first().also { scope.coroutineContext.job.cancelAndJoin() }
    }

    @Test
    fun settingsAndProgressSurviveARestartAndAreClampedOnRead() {
        val settings = app.container.settingsRepository.settings
        app.until { settings.value.theme == ReaderTheme.EYE }
        settings.value.let {
            // 99 is clamped to 30.
            assertEquals(30, it.fontSize)
            // 9 is clamped to 2.6.
            assertEquals(2.6f, it.lineHeightMultiplier)
            // 2 is clamped to 0.65.
            assertEquals(0.65f, it.screenDim)
            // The unknown mode FLIP falls back to COVER.
            assertEquals(PageMode.COVER, it.pageMode)
        }
        compose.onNodeWithContentDescription("设置").performClick()
        assertTrue(app.has("30") && app.has("2.6"))
        // Lowers the clamped 30 to 29, which shows that the clamped value is the one being edited.
        compose.onNodeWithText("-").performClick()
        compose.onNodeWithText("平移").performClick()
        app.until { settings.value.fontSize == 29 && settings.value.pageMode == PageMode.SLIDE }
        app.pressBack()

        app.import(SampleBooks.txt(tmp.root, "小说.txt"))
        compose.onNodeWithText("小说").performClick()
        app.waitFor("1 / ")
        // Real time passes, so the stored reading time reaches at least 200 ms.
        Thread.sleep(200)
        compose.onNodeWithText("下一章").performClick()
        app.waitFor("第一章 初见")
        app.pressBack()
        app.waitFor("本地书库")
        val id = app.shelf.books.value.single().book.id
        val progress = runBlocking { app.container.bookRepository.getProgress(id) }!!

        // What a restarted app reads: the preferences file and the database on disk.
        val copy = file.copyTo(File(tmp.root, "copy.preferences_pb"))
        val stored = storedPreferences(copy)
        assertEquals(29, stored[intPreferencesKey("font_size")])
        assertEquals(PageMode.SLIDE.name, stored[stringPreferencesKey("page_mode")])
        // An absent serif key counts as false.
        assertEquals(false, stored[booleanPreferencesKey("serif")] ?: false)
        // A second container over the same context reads the progress from the database file.
        val restarted = runBlocking { AppContainer(context).bookRepository.getProgress(id) }!!
        assertEquals(1, restarted.chapterIndex)
        assertEquals(progress, restarted)
        assertTrue(restarted.totalReadMs >= 200)
    }
}
