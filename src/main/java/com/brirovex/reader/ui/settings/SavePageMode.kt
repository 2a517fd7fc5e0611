/*
 * Persists the chosen page mode by passing it straight to the repository's setPageMode.
 */
package com.brirovex.reader.ui.settings

import com.brirovex.reader.data.prefs.PageMode
import com.brirovex.reader.data.prefs.SettingsRepository

suspend fun savePageMode(repository: SettingsRepository, mode: PageMode) =
    repository.setPageMode(mode)
