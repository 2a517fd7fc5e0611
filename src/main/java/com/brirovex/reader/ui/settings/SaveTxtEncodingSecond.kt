/*
 * Same as saveTxtEncodingFirst: passes the receiver encoding to repository.setTxtEncoding and
 * suspends until that call returns.
 */
package com.brirovex.reader.ui.settings

import com.brirovex.reader.data.prefs.SettingsRepository
import com.brirovex.reader.data.prefs.TxtEncoding

suspend fun TxtEncoding.saveTxtEncodingSecond(repository: SettingsRepository) {
    repository.setTxtEncoding(this)
}
