/*
 * Builds the global settings page. It collects the stored settings and stacks a back header and
 * four titled glass panels in one scrolling column over the flowing background. Each section gets
 * the current snapshot, the screen's coroutine scope and the repository. A section writes its
 * changes through the repository, and the new values come back through the settings flow, which
 * recomposes the screen with a fresh snapshot.
 */
package com.brirovex.reader.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brirovex.reader.data.prefs.SettingsRepository
import com.brirovex.reader.ui.components.FlowingBackground
import com.brirovex.reader.ui.components.GlassIconButton
import com.brirovex.reader.ui.components.GlassPanel
import com.brirovex.reader.ui.theme.LocalBrirovexColors

/** Global settings: reading defaults, brightness, TXT encoding for later imports, version. */
@Composable
fun SettingsScreen(repository: SettingsRepository, onBack: () -> Unit) {
    val settings by repository.settings.collectAsStateWithLifecycle()
    val colors = LocalBrirovexColors.current
    // The scope belongs to this composition, so leaving settings cancels any write still running.
    val scope = rememberCoroutineScope()
    // System back calls the same onBack as the header button; in MainActivity that closes settings
    // and returns to the screen below.
    BackHandler(onBack = onBack)

    // The status and navigation bar paddings come before the scroll, so the content stays clear of
    // the system bars while scrolling.
    FlowingBackground(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                GlassIconButton(onClick = onBack) { ArrowBackIcon() }
                Spacer(Modifier.width(14.dp))
                Text("设置", color = colors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            // A section object is built from the current snapshot on every recomposition and then
            // invoked at once; it keeps no state, so it shows only the values it was given.
            SettingsSection("阅读") { SettingsScreenReadingSection(colors, settings, scope, repository)() }
            SettingsSection("亮度") { SettingsScreenBrightnessSection(settings, scope, repository, colors)() }
            // Unlike the two lines above, this section is passed without a trailing call.
            SettingsSection("TXT 编码") { SettingsScreenTxtEncodingSection(colors, settings, scope, repository) }
            SettingsSection("关于") { SettingsVersionInfo(colors) }
        }
    }
}

/**
 * The content lambda needs a ColumnScope receiver, which the GlassPanel block supplies, so items
 * stack under the title.
 */
@Composable
private fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    GlassPanel(Modifier.fillMaxWidth()) {
        Text(title, color = LocalBrirovexColors.current.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        content()
    }
}
