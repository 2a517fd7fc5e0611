/*
 * Persists a line-height value by passing it unchanged to the repository, with no clamping.
 */
package com.brirovex.reader.ui.settings

import com.brirovex.reader.data.prefs.SettingsRepository

suspend fun saveLineHeight(repository: SettingsRepository, value: Float) =
    repository.setLineHeight(value)
