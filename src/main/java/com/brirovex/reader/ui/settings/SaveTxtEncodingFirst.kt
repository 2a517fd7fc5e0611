/*
 * Extension that hands the receiver encoding to repository.setTxtEncoding and suspends until it
 * returns.
 */
package com.brirovex.reader.ui.settings

import com.brirovex.reader.data.prefs.SettingsRepository
import com.brirovex.reader.data.prefs.TxtEncoding

suspend fun TxtEncoding.saveTxtEncodingFirst(repository: SettingsRepository) {
    repository.setTxtEncoding(this)
}
