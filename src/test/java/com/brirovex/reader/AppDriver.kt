package com.brirovex.reader

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.brirovex.reader.data.prefs.ReaderSettings
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric

/** Drives the app the way a user does, from MainActivity. */
class AppDriver(private val compose: ComposeTestRule) {
    val activity: Activity = run {
        TestDocuments.register()
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
    val container = (activity.application as BrirovexApp).container

    init {
        // The settings DataStore lives as long as the process, so each test starts from defaults.
        val defaults = ReaderSettings()
        runBlocking {
            with(container.settingsRepository) {
                setTheme(defaults.theme); setFontSize(defaults.fontSize); setLineHeight(defaults.lineHeightMultiplier)
                setPageMode(defaults.pageMode); setFollowSystemBrightness(defaults.followSystemBrightness)
                setScreenDim(defaults.screenDim); setKeepScreenOn(defaults.keepScreenOn)
                setUseSerif(defaults.useSerif); setTxtEncoding(defaults.txtEncoding)
            }
        }
        compose.waitForIdle()
    }

    /** Imports through the header's import button and the picker, and closes the result dialog. */
    fun import(vararg files: File) {
        compose.onNodeWithContentDescription("导入").performClick()
        TestDocuments.pick(activity, *files)
        waitFor("完成", "窗口将在 2 秒后自动关闭")
        if (has("完成")) compose.onNodeWithText("完成").performClick()
    }

    fun pressBack() {
        (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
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

    fun shot(name: String) {
        val view = activity.window.decorView
        val bitmap = android.graphics.Bitmap.createBitmap(view.width, view.height, android.graphics.Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun texts(): List<String> = compose.onAllNodesWithText("", substring = true, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
}
