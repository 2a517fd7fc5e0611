/*
 * Wires the reader's bottom menu to the view model. It reads the current reader and settings
 * snapshots and passes each control's change straight to the matching view-model method. It hides
 * the menu by clearing the shared visibility flag that the caller owns.
 */
package com.brirovex.reader.ui.reader

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.brirovex.reader.data.prefs.ReaderSettings

@Composable
internal fun AnimatedVisibilityScope.ReaderBottomMenuContent(
    viewModel: ReaderViewModel,
    readerState: State<ReaderState>,
    settingsState: State<ReaderSettings>,
    menuVisible: MutableState<Boolean>,
    onOpenSettings: () -> Unit,
) {
    // Reading value here subscribes this composable, so any reader-state or settings change
    // recomposes the menu with fresh values.
    val state = readerState.value
    val settings = settingsState.value
    ReaderBottomMenu(
        state = state,
        settings = settings,
        followSystemBrightness = settings.followSystemBrightness,
        screenDim = settings.screenDim,
        onFollowSystemBrightness = viewModel::updateFollowSystemBrightness,
        onScreenDim = viewModel::updateScreenDim,
        onDismiss = { menuVisible.value = false },
        onSeek = viewModel::seekTo,
        onPrevChapter = viewModel::prevChapter,
        onNextChapter = viewModel::nextChapter,
        onChapterClick = {
            menuVisible.value = false
            viewModel.openChapter(it)
        },
        onFontSize = viewModel::updateFontSize,
        onLineHeight = viewModel::updateLineHeight,
        onTheme = viewModel::updateTheme,
        onPageMode = viewModel::updatePageMode,
        onKeepScreenOn = viewModel::updateKeepScreenOn,
        onSerif = viewModel::updateSerif,
        onOpenGlobalSettings = {
            menuVisible.value = false
            onOpenSettings()
        },
    )
}
