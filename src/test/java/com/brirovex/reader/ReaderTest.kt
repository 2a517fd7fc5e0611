package com.brirovex.reader

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class ReaderTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val longNovel = buildString {
        for (n in listOf("一", "二", "三")) {
            append("第${n}章 风起\n")
            repeat(40) { append("　　第${n}章第${it + 1}段，风从山谷里吹来，灯火一盏一盏地亮了，行人都回到了家中。\n") }
        }
    }

    private fun tap(xFraction: Float) = compose.onRoot().performTouchInput { click(Offset(width * xFraction, height * 0.5f)) }

    @Test
    fun pagedReading() {
        val app = AppDriver(compose)
        app.import(SampleBooks.txt(tmp.root, "长篇.txt", longNovel))
        compose.onNodeWithText("长篇").performClick()
        app.waitFor("1 / ")
        println(app.texts())
        app.shot("reader1")
        tap(0.95f)
        compose.waitForIdle()
        println(app.texts())
        tap(0.05f)
        compose.waitForIdle()
        println(app.texts())
        tap(0.5f)
        compose.waitForIdle()
        println(app.texts())
        app.shot("reader2")
    }
}
