/*
 * Renders the TXT encoding part of the settings screen: a hint, two rows of chips that together
 * show every TxtEncoding entry, and a closing note. A chip is highlighted when it equals
 * settings.txtEncoding, and tapping it launches setTxtEncoding in the caller's scope. The note
 * warns that the encoding only applies at import, so a book already imported must be deleted and
 * imported again.
 */
package com.brirovex.reader.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirovex.reader.data.prefs.ReaderSettings
import com.brirovex.reader.data.prefs.SettingsRepository
import com.brirovex.reader.data.prefs.TxtEncoding
import com.brirovex.reader.ui.reader.MenuChip
import com.brirovex.reader.ui.theme.BrirovexColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SettingsScreenTxtEncodingSection(
    colors: BrirovexColors,
    settings: ReaderSettings,
    scope: CoroutineScope,
    repository: SettingsRepository
) {
    // 提示文案：自动识别失败出现乱码时可手动指定编码
    Text(
        "自动识别失败导致乱码时，可手动指定编码后重新导入",
        color = colors.textSecondary,
        fontSize = 11.sp
    )
    Spacer(Modifier.height(8.dp))

    // 第一行放前 3 个编码，其余编码放第二行
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The first three entries in declaration order go here, and drop(3) below takes the rest,
        // so each entry appears exactly once.
        TxtEncoding.entries.take(3).forEach { enc ->
            MenuChip(
                enc.label,
                settings.txtEncoding == enc,
            ) { scope.launch { repository.setTxtEncoding(enc) } }
        }
    }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // This row is empty when TxtEncoding has three or fewer entries.
        TxtEncoding.entries.drop(3).forEach { enc ->
            MenuChip(
                enc.label,
                settings.txtEncoding == enc,
            ) { scope.launch { repository.setTxtEncoding(enc) } }
        }
    }
    Spacer(Modifier.height(8.dp))
    Text(
        "编码仅在导入时生效：修改后需删除该书并重新导入",
        color = colors.textSecondary.copy(alpha = 0.75f),
        fontSize = 11.sp
    )
}
