package com.brirovex.reader

import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.brirovex.reader.data.prefs.ReaderSettings
import com.brirovex.reader.ui.bookshelf.BookshelfViewModel
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The compose rule for app tests: composition effects resume on the thread that resumes them, as
 * the app's flows emit from IO threads (a test dispatcher left queued would miss some updates).
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
fun appComposeRule() = createEmptyComposeRule(UnconfinedTestDispatcher())

/**
 * Drives the app the way a user does: starts MainActivity for each test (settings back at their
 * defaults, since the DataStore outlives a test) and closes it afterwards.
 */
class AppDriver(
    private val compose: ComposeTestRule,
    private val beforeStart: (AppDriver) -> Unit = { it.resetSettings() },
) : ExternalResource() {
    val container by lazy { ApplicationProvider.getApplicationContext<BrirovexApp>().container }
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    override fun before() {
        TestDocuments.register()
        beforeStart(this)
        start()
    }

    fun resetSettings() {
        val defaults = ReaderSettings()
        runBlocking {
            with(container.settingsRepository) {
                setTheme(defaults.theme); setFontSize(defaults.fontSize); setLineHeight(defaults.lineHeightMultiplier)
                setPageMode(defaults.pageMode); setFollowSystemBrightness(defaults.followSystemBrightness)
                setScreenDim(defaults.screenDim); setKeepScreenOn(defaults.keepScreenOn)
                setUseSerif(defaults.useSerif); setTxtEncoding(defaults.txtEncoding)
            }
        }
    }

    /** Starts MainActivity, from saved state when given one. */
    fun start(saved: Bundle? = null) {
        controller = Robolectric.buildActivity(MainActivity::class.java).run { if (saved == null) setup() else setup(saved) }
        compose.waitForIdle()
    }

    override fun after() {
        controller.pause().stop().destroy()
        compose.waitForIdle() // lets the composition be disposed before the next test
    }

    val shelf: BookshelfViewModel
        get() = ViewModelProvider(activity, BookshelfViewModel.factory(container))[BookshelfViewModel::class.java]

    /** Imports through the header's import button and the picker, and closes the result dialog. */
    fun import(vararg files: File) {
        compose.onNodeWithContentDescription("导入").performClick()
        TestDocuments.pick(activity, *files)
        until { !shelf.importState.value.running }
        if (has("完成")) compose.onNodeWithText("完成").performClick()
    }

    fun pressBack() {
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    /**
     * Waits for work on other threads, running the main looper, which waitUntil alone leaves
     * paused.
     */
    fun until(condition: () -> Boolean) {
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()
        }
        compose.waitForIdle()
    }

    fun has(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits until any of these texts shows. */
    fun waitFor(vararg texts: String) = try {
        compose.waitUntil(15_000) { texts.any { has(it, substring = true) } }
    } catch (e: Throwable) {
        throw AssertionError("none of ${texts.toList()} in ${texts()}", e)
    }

    fun texts(): List<String> = compose.onAllNodesWithText("", substring = true, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
}
