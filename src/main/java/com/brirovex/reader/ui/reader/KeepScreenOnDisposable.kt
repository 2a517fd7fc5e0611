/*
 * Turns off the view's keep-screen-on flag when the enclosing Compose effect is disposed.
 */
package com.brirovex.reader.ui.reader

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
