/*
 * Lowers the saved font size by one FONT_SIZE_STEP from the given settings value, never below
 * MIN_FONT_SIZE, and writes it through the repository.
 */
package com.brirovex.reader.ui.settings

import com.brirovex.reader.data.prefs.ReaderSettings
import com.brirovex.reader.data.prefs.ReaderTextLimits
import com.brirovex.reader.data.prefs.SettingsRepository

suspend fun decreaseFontSize(repository: SettingsRepository, settings: ReaderSettings) =
    repository.setFontSize((settings.fontSize - ReaderTextLimits.FONT_SIZE_STEP).coerceAtLeast(ReaderTextLimits.MIN_FONT_SIZE))
