/*
 * Draws the brightness part of the settings screen. A row of labels sits beside a switch bound to
 * settings.followSystemBrightness, and a dim slider bound to settings.screenDim appears only while
 * that flag is false. Both controls write back by launching a repository setter in the supplied
 * scope. Nothing is changed locally, so the UI reflects a change only after it is recomposed with
 * a new ReaderSettings.
 */
package com.brirovex.reader.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brirovex.reader.data.prefs.ReaderSettings
import com.brirovex.reader.data.prefs.SettingsRepository
import com.brirovex.reader.ui.reader.SliderSetting
import com.brirovex.reader.ui.reader.switchColors
import com.brirovex.reader.ui.theme.BrirovexColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsScreenBrightnessSection(
    private val settings: ReaderSettings,
    private val scope: CoroutineScope,
    private val repository: SettingsRepository,
    private val colors: BrirovexColors,
) {
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("跟随系统亮度", color = colors.textPrimary, fontSize = 13.sp)
                Text(
                    "默认使用系统亮度；关闭后可手动调暗阅读界面",
                    color = colors.textSecondary,
                    fontSize = 11.sp,
                )
            }
            // The switch shows the stored flag rather than the tap, because its change handler
            // only launches setFollowSystemBrightness.
            Switch(
                checked = settings.followSystemBrightness,
                onCheckedChange = { scope.launch { repository.setFollowSystemBrightness(it) } },
                colors = switchColors(),
            )
        }
        // With the switch on, the slider is removed, but this code leaves the stored screenDim
        // value untouched.
        if (!settings.followSystemBrightness) {
            Spacer(Modifier.height(6.dp))
            // The dim value is limited to 0 through 0.65, and each value the slider reports starts
            // a separate setScreenDim coroutine.
            SliderSetting(
                "调暗",
                settings.screenDim,
                0f..0.65f,
                { scope.launch { repository.setScreenDim(it) } },
            )
        }
    }
}
