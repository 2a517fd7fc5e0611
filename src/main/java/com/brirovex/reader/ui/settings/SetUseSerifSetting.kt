/*
 * Suspends while forwarding the serif flag to the repository setter.
 */
package com.brirovex.reader.ui.settings

import com.brirovex.reader.data.prefs.SettingsRepository

suspend fun setUseSerifSetting(repository: SettingsRepository, useSerif: Boolean) {
    repository.setUseSerif(useSerif)
}
