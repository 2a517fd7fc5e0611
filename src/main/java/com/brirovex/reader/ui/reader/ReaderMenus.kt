/*
 * Builds the reader's overlay menus in Compose: a glass top bar with a back button and the book
 * and chapter titles, and a bottom sheet with a scrim, progress and brightness rows, and three
 * tabs for the chapter list, appearance and reader settings. Every change leaves through the
 * caller's callbacks. The composables hold only short-lived UI state (selected tab, slider drag
 * positions, list order) and read everything else from ReaderState, ReaderSettings and the
 * brightness parameters. Sliders report once a drag finishes, except the brightness slider, which
 * reports on every move; chips and the switch report on tap. The small widgets at the end are
 * internal, so they are visible across the module.
 */
package com.brirovex.reader.ui.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirovex.reader.data.prefs.PageMode
import com.brirovex.reader.data.prefs.ReaderSettings
import com.brirovex.reader.data.prefs.ReaderTextLimits
import com.brirovex.reader.data.prefs.ReaderTheme
import com.brirovex.reader.ui.components.GlassIconButton
import com.brirovex.reader.ui.components.GlassPanel
import com.brirovex.reader.ui.settings.ArrowBackIcon
import com.brirovex.reader.ui.theme.LocalBrirovexColors
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToInt

// ============================================================================
// 顶栏：返回 + 书名/章节（玻璃）
// ============================================================================
@Composable
fun ReaderTopBar(bookTitle: String, chapterTitle: String, onBack: () -> Unit) {
    val t = LocalBrirovexColors.current
    GlassPanel(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        cornerRadius = 20.dp,
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
        deepBackground = true,
    ) {
        // The title column takes weight(1f), so it gets only the width left after the back button;
        // long book or chapter names ellipsize on one line instead of pushing the button aside.
        Row(verticalAlignment = Alignment.CenterVertically) {
            GlassIconButton(onClick = onBack, size = 40.dp) { ArrowBackIcon() }
            Column(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
            ) {
                Text(bookTitle, color = t.textPrimary, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                Text(chapterTitle, color = t.textSecondary, fontSize = 11.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

// ============================================================================
// 底部总菜单：遮罩 + 玻璃底板（目录/界面/设置 三个 tab）
// ============================================================================
@Composable
fun ReaderBottomMenu(
    state: ReaderState,
    settings: ReaderSettings,
    followSystemBrightness: Boolean,
    screenDim: Float,
    onFollowSystemBrightness: (Boolean) -> Unit,
    onScreenDim: (Float) -> Unit,
    onDismiss: () -> Unit,
    onSeek: (Float) -> Unit,
    onPrevChapter: () -> Unit,
    onNextChapter: () -> Unit,
    onChapterClick: (Int) -> Unit,
    onFontSize: (Int) -> Unit,
    onLineHeight: (Float) -> Unit,
    onTheme: (ReaderTheme) -> Unit,
    onPageMode: (PageMode) -> Unit,
    onKeepScreenOn: (Boolean) -> Unit,
    onSerif: (Boolean) -> Unit,
    onOpenGlobalSettings: () -> Unit,
) {
    // The tab starts at 1, so the menu opens on the appearance tab. The value lives only while
    // this composable stays in composition, so a menu that leaves composition starts on tab 1
    // again.
    var tab by remember { mutableIntStateOf(1) } // 0 目录 / 1 界面设置 / 2 阅读设置
    val t = LocalBrirovexColors.current
    // The scrim is black at 0.58 alpha on dark themes and 0.34 on light ones, so the page behind
    // is dimmed in both.
    val scrim = if (t.isDark) 0.58f else 0.34f
    // Children of this Box stack in order, so the scrim is drawn first and the glass panel sits
    // above it at the bottom. The scrim's clickable has indication = null, so a tap outside the
    // panel dismisses the menu without a ripple.
    Box(Modifier.fillMaxSize()) {
        // 遮罩（点击关闭）
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = scrim))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
        )
        // 玻璃底板（吸附底部）
        GlassPanel(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            cornerRadius = 24.dp,
            contentPadding = PaddingValues(16.dp),
            deepBackground = true,
        ) {
            // The progress and brightness rows sit above the tab chips, so they stay visible
            // whichever tab is selected.
            ProgressRow(state, onSeek, onPrevChapter, onNextChapter)
            BrightnessRow(followSystemBrightness, screenDim, onFollowSystemBrightness, onScreenDim)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                MenuChip("目录", tab == 0) { tab = 0 }
                MenuChip("界面", tab == 1) { tab = 1 }
                MenuChip("设置", tab == 2) { tab = 2 }
            }
            Spacer(Modifier.height(12.dp))
            // Any tab value other than 0 or 1 falls to the settings panel.
            when (tab) {
                0 -> ChapterList(state, onChapterClick)
                1 -> AppearancePanel(settings, onFontSize, onLineHeight, onTheme)
                else -> ReaderSettingsPanel(settings, onPageMode, onSerif, onKeepScreenOn, onOpenGlobalSettings)
            }
        }
    }
}

/**
 * While following the system, the slider is disabled and drawn at 0. Only the displayed value is
 * 0: screenDim itself is not changed, so it shows again when the chip is turned off. The chip
 * sends the negation of the current flag, so each tap toggles it.
 */
@Composable
private fun BrightnessRow(
    followSystemBrightness: Boolean,
    screenDim: Float,
    onFollowSystemBrightness: (Boolean) -> Unit,
    onScreenDim: (Float) -> Unit,
) {
    val t = LocalBrirovexColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("亮度", color = t.textSecondary, fontSize = 12.sp, modifier = Modifier.width(36.dp))
        MenuChip("跟随系统", followSystemBrightness) { onFollowSystemBrightness(!followSystemBrightness) }
        Spacer(Modifier.width(10.dp))
        // The range is 0 to 0.65, and onValueChange goes straight to onScreenDim, so the caller
        // gets every intermediate value during a drag.
        Slider(
            value = if (followSystemBrightness) 0f else screenDim,
            onValueChange = onScreenDim,
            valueRange = 0f..0.65f,
            enabled = !followSystemBrightness,
            modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(thumbColor = t.accent, activeTrackColor = t.accent, inactiveTrackColor = t.surfaceTop),
        )
    }
}

/**
 * Seeking works in two stages. The drag moves only the local slider value, and onSeek fires once,
 * with the final value, when the drag ends. The slider uses the default 0..1 range, so percent is
 * treated as a fraction.
 */
@Composable
private fun ProgressRow(
    state: ReaderState,
    onSeek: (Float) -> Unit,
    onPrevChapter: () -> Unit,
    onNextChapter: () -> Unit,
) {
    val t = LocalBrirovexColors.current
    // The local value is remembered with state.percent as its key. When the percent changes from
    // outside, for example after a seek or a page turn, the remembered value is thrown away and
    // the thumb jumps to the new position.
    var slider by remember(state.percent) { mutableFloatStateOf(state.percent) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onPrevChapter) {
            Text("上一章", color = t.textSecondary, fontSize = 14.sp)
        }
        Slider(
            value = slider,
            onValueChange = { slider = it },
            onValueChangeFinished = { onSeek(slider) },
            modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(
                thumbColor = t.accent,
                activeTrackColor = t.accent,
                inactiveTrackColor = t.surfaceTop,
            ),
        )
        TextButton(onClick = onNextChapter) {
            Text("下一章", color = t.textSecondary, fontSize = 14.sp)
        }
    }
    // The percent is truncated, and the chapter number is one-based. For example, percent 0.427
    // with chapterIndex 4 of 12 chapters reads "42% · 第 5 / 12 章".
    Text(
        "${(state.percent * 100).toInt()}% · 第 ${state.chapterIndex + 1} / ${state.chapters.size} 章",
        color = t.textSecondary, fontSize = 11.sp,
    )
}

/**
 * Reverse order uses asReversed, which is a reversed view over state.chapters rather than a sorted
 * copy. Rows are matched by each chapter's own index, not by their position in the list, so
 * highlighting and clicks stay correct in either order.
 */
@Composable
private fun ChapterList(state: ReaderState, onChapterClick: (Int) -> Unit) {
    val t = LocalBrirovexColors.current
    val listState = rememberLazyListState()
    var descending by remember { mutableStateOf(false) }
    val displayList = if (descending) state.chapters.asReversed() else state.chapters

    // Scrolls so the current chapter is the first visible item. This reruns whenever the current
    // chapter, the chapter count or the order changes.
    LaunchedEffect(state.chapterIndex, state.chapters.size, descending) {
        // In reverse order, the position is lastIndex minus the index. For example, with 10
        // chapters and current index 3, the target is 9 − 3 = 6. With an empty list, lastIndex is
        // −1, which gives a negative target; that is clamped to 0 below.
        val targetIndex = if (descending) {
            state.chapters.lastIndex - state.chapterIndex
        } else {
            state.chapterIndex
        }
        // runCatching swallows any failure from scrollToItem, so a scroll that cannot happen
        // leaves the list where it is.
        runCatching { listState.scrollToItem(kotlin.math.max(targetIndex, 0)) }
    }

    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("共 ${state.chapters.size} 章", color = t.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
        MenuChip("正序", selected = !descending) { descending = false }
        Spacer(Modifier.width(6.dp))
        MenuChip("倒序", selected = descending) { descending = true }
    }

    // The height is capped at 210dp, so long chapter lists scroll inside the panel instead of
    // growing it.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 210.dp), state = listState) {
        // Items are keyed by chapter index, so indices must be unique within state.chapters or
        // LazyColumn will reject the duplicate keys.
        items(displayList, key = { it.index }) { c ->
            val current = c.index == state.chapterIndex
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onChapterClick(c.index) }
                    .padding(vertical = 10.dp),
            ) {
                Text(
                    "${c.index + 1}. ${c.title}",
                    color = if (current) t.accent else t.textPrimary,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Font size changes one step per tap and is clamped to the limits. At MIN_FONT_SIZE, "-" sends the
 * same size again, and "+" does the same at the maximum. The serif or sans label here only shows
 * the current choice; the font is changed on the settings tab.
 */
@Composable
private fun AppearancePanel(
    settings: ReaderSettings,
    onFontSize: (Int) -> Unit,
    onLineHeight: (Float) -> Unit,
    onTheme: (ReaderTheme) -> Unit,
) {
    val t = LocalBrirovexColors.current
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("字号", color = t.textSecondary, fontSize = 13.sp, modifier = Modifier.width(52.dp))
            StepButton("-") { onFontSize(max(settings.fontSize - ReaderTextLimits.FONT_SIZE_STEP, ReaderTextLimits.MIN_FONT_SIZE)) }
            Text("${settings.fontSize}", color = t.textPrimary, fontSize = 15.sp,
                modifier = Modifier.width(44.dp), textAlign = TextAlign.Center)
            StepButton("+") { onFontSize(min(settings.fontSize + ReaderTextLimits.FONT_SIZE_STEP, ReaderTextLimits.MAX_FONT_SIZE)) }
            Spacer(Modifier.weight(1f))
            Text(if (settings.useSerif) "宋体" else "黑体", color = t.textSecondary, fontSize = 12.sp)
        }
        Spacer(Modifier.height(6.dp))
        // Line height goes through SliderSetting with LINE_HEIGHT_STEP, so drags snap to step
        // multiples and onLineHeight fires only when the drag ends.
        SliderSetting("行距", settings.lineHeightMultiplier, ReaderTextLimits.MIN_LINE_HEIGHT..ReaderTextLimits.MAX_LINE_HEIGHT, onLineHeight,
            step = ReaderTextLimits.LINE_HEIGHT_STEP)
        Text("主题", color = t.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // One chip is shown per ReaderTheme entry, in declaration order. The selected chip is
            // the one equal to settings.theme.
            ReaderTheme.entries.forEach { th ->
                MenuChip(th.label, settings.theme == th) { onTheme(th) }
            }
        }
    }
}

/**
 * Each control sends its new value at once: page mode through chips, font through a pair of chips
 * that are exclusive because both read useSerif, and the keep-screen-on switch through
 * onCheckedChange.
 */
@Composable
private fun ReaderSettingsPanel(
    settings: ReaderSettings,
    onPageMode: (PageMode) -> Unit,
    onSerif: (Boolean) -> Unit,
    onKeepScreenOn: (Boolean) -> Unit,
    onOpenGlobalSettings: () -> Unit,
) {
    val t = LocalBrirovexColors.current
    Column {
        Text("翻页模式", color = t.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PageMode.entries.forEach { pm ->
                MenuChip(pm.label, settings.pageMode == pm) { onPageMode(pm) }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text("阅读字体", color = t.textSecondary, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            MenuChip("黑体", !settings.useSerif) { onSerif(false) }
            MenuChip("宋体", settings.useSerif) { onSerif(true) }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("阅读时屏幕常亮", color = t.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Switch(
                checked = settings.keepScreenOn,
                onCheckedChange = onKeepScreenOn,
                colors = switchColors(),
            )
        }
        Spacer(Modifier.height(6.dp))
        TextButton(onClick = onOpenGlobalSettings) {
            Text("更多全局设置", color = t.accent, fontSize = 13.sp)
        }
    }
}

// ============================================================================
// 小组件
// ============================================================================
@Composable
internal fun switchColors(): SwitchColors {
    // When checked, the switch has a white thumb on an accent track; when unchecked, a
    // secondary-text thumb on the surface color.
    val t = LocalBrirovexColors.current
    return SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = t.accent,
        uncheckedThumbColor = t.textSecondary, uncheckedTrackColor = t.surfaceTop)
}

/**
 * Draws a 32dp rounded square. clip comes before background and clickable, so both the fill and
 * the press ripple follow the 10dp corners. The border is given the same shape so its outline
 * matches the clipped edge.
 */
@Composable
internal fun StepButton(label: String, onClick: () -> Unit) {
    val t = LocalBrirovexColors.current
    Box(
        Modifier
            .size(32.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(t.surfaceTop)
            .border(1.dp, t.borderTop.copy(alpha = 0.3f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = t.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium) }
}

/**
 * A labelled slider that keeps the drag position locally and calls onChange once, when the drag
 * ends. The local value is keyed on value, so an outside change resets the thumb.
 */
@Composable
internal fun SliderSetting(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
    step: Float = 0f,
) {
    val t = LocalBrirovexColors.current
    var slider by remember(value) { mutableFloatStateOf(value) }
    // Slider's steps counts only the stops between the ends, hence the −1. For example, range
    // 1.0..2.0 with step 0.1 gives 10 − 1 = 9 inner stops, 11 positions in all. With step 0 the
    // slider is continuous, and the result never goes below 0.
    val steps = if (step > 0f) {
        kotlin.math.max(((range.endInclusive - range.start) / step).roundToInt() - 1, 0)
    } else {
        0
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = t.textSecondary, fontSize = 13.sp, modifier = Modifier.width(52.dp))
        Slider(
            value = slider,
            onValueChange = { v ->
                slider = if (step > 0f) (round(v / step) * step).coerceIn(range.start, range.endInclusive) else v
            },
            onValueChangeFinished = { onChange(slider) },
            valueRange = range,
            steps = steps,
            modifier = Modifier.weight(1f),
            colors = SliderDefaults.colors(thumbColor = t.accent, activeTrackColor = t.accent, inactiveTrackColor = t.surfaceTop),
        )
        if (step > 0f) {
            // The readout appears only for stepped sliders. Locale.US keeps the decimal separator
            // a dot, for example "1.3", whatever the device locale.
            Text("%.1f".format(Locale.US, slider), color = t.textSecondary, fontSize = 12.sp,
                modifier = Modifier.width(38.dp), textAlign = TextAlign.End)
        }
    }
}

/**
 * Renders a pill-shaped toggle. RoundedCornerShape(50) means 50% corners. A selected chip gets a
 * horizontal glowA-to-glowB gradient at 0.9 alpha, a transparent border and white semibold text.
 * An unselected chip gets a vertical surface gradient with a faint border. padding comes after
 * clickable, so the whole padded pill is the tap target.
 */
@Composable
internal fun MenuChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val t = LocalBrirovexColors.current
    val bg = if (selected) Brush.horizontalGradient(listOf(t.glowA.copy(alpha = 0.90f), t.glowB.copy(alpha = 0.90f)))
    else Brush.verticalGradient(listOf(t.surfaceTop, t.surfaceBottom))
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .border(1.dp, if (selected) Color.Transparent else t.borderTop.copy(alpha = 0.25f), RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    ) { Text(label, color = if (selected) Color.White else t.textSecondary, fontSize = 12.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal) }
}
