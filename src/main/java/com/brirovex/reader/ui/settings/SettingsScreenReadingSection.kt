/*
 * Renders the reading-preferences block of the settings screen: default page mode chips, a font
 * size stepper, a line spacing slider, and switches for serif text and keeping the screen on.
 * Every control reads its current value from the settings snapshot passed in and writes changes by
 * launching a repository save on the given scope. The displayed values change only when the caller
 * recomposes this section with a newer settings object.
 */
package com.brirovex.reader.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brirovex.reader.data.prefs.PageMode
import com.brirovex.reader.data.prefs.ReaderSettings
import com.brirovex.reader.data.prefs.ReaderTextLimits
import com.brirovex.reader.data.prefs.SettingsRepository
import com.brirovex.reader.ui.components.GlassDivider
import com.brirovex.reader.ui.reader.MenuChip
import com.brirovex.reader.ui.reader.SliderSetting
import com.brirovex.reader.ui.reader.StepButton
import com.brirovex.reader.ui.reader.switchColors
import com.brirovex.reader.ui.theme.BrirovexColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the theme colors, a read-only settings snapshot, the coroutine scope that runs saves, and
 * the repository that stores them.
 */
internal class SettingsScreenReadingSection(
    private val colors: BrirovexColors,
    private val settings: ReaderSettings,
    private val scope: CoroutineScope,
    private val repository: SettingsRepository,
) {

    /**
     * Called like a function. It emits its rows and spacers as siblings with no container of its
     * own, so the caller's layout decides how they stack.
     */
    @Composable
    operator fun invoke() {
        Text(
            text = "默认翻页模式",
            color = colors.textSecondary,
            fontSize = 12.sp,
        )
        Spacer(modifier = Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Creates one chip per PageMode entry, in enum declaration order. A chip is selected
            // when its mode equals settings.pageMode, and clicking it saves that mode.
            PageMode.entries.forEach { mode ->
                MenuChip(
                    label = mode.label,
                    selected = settings.pageMode == mode,
                    onClick = { scope.launch { savePageMode(repository, mode) } },
                )
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        GlassDivider()
        Spacer(modifier = Modifier.height(12.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "正文字号",
                color = colors.textPrimary,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            // The decrease and increase helpers receive the whole settings snapshot, so they start
            // from the font size this screen currently shows.
            StepButton("-", { scope.launch { decreaseFontSize(repository, settings) } })
            // The fixed 42dp width keeps the two step buttons in place as the number gains or
            // loses digits.
            Text(
                text = settings.fontSize.toString(),
                color = colors.textPrimary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.width(42.dp),
            )
            StepButton("+", { scope.launch { increaseFontSize(repository, settings) } })
        }
        Spacer(modifier = Modifier.height(8.dp))
        // The slider's range and step come from ReaderTextLimits. Every onChange launches its own
        // save, so one drag can start many coroutines.
        SliderSetting(
            label = "行距",
            value = settings.lineHeightMultiplier,
            range = ReaderTextLimits.MIN_LINE_HEIGHT..ReaderTextLimits.MAX_LINE_HEIGHT,
            step = ReaderTextLimits.LINE_HEIGHT_STEP,
            onChange = { value -> scope.launch { saveLineHeight(repository, value) } },
        )
        Spacer(modifier = Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(
                text = "使用衬线字体",
                color = colors.textPrimary,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            // The switch is driven by settings.useSerif. Toggling it only starts a save, and the
            // switch shows the new state once an updated snapshot arrives.
            Switch(
                checked = settings.useSerif,
                onCheckedChange = { checked -> scope.launch { setUseSerifSetting(repository, checked) } },
                colors = switchColors(),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(
                text = "阅读时屏幕常亮",
                color = colors.textPrimary,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            // Works the same way as the serif switch, but is bound to settings.keepScreenOn.
            Switch(
                checked = settings.keepScreenOn,
                onCheckedChange = { checked -> scope.launch { setKeepScreenOnSetting(repository, checked) } },
                colors = switchColors(),
            )
        }
    }
}
