/*
 * Keeps the reader's display settings in a Preferences DataStore and publishes them as one
 * StateFlow. Each setter writes a single key through the private edit helper. The DataStore's data
 * flow then re-emits, so settings reflects every write. Each read rebuilds a whole ReaderSettings,
 * filling missing keys with defaults and clamping numbers to the ranges the setters use.
 */
package com.brirovex.reader.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Declared at top level so every access returns the same DataStore for this file; DataStore does
 * not allow two active instances on one file in a process.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "brirovex_settings")

class SettingsRepository(context: Context) {
    private val dataStore = context.settingsDataStore
    // SupervisorJob keeps one failed child from cancelling the scope. Nothing here cancels the
    // scope, so the eager collection below runs as long as the repository lives.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Emits ReaderSettings() until the first disk read arrives. An unknown stored enum name makes
    // valueOf throw, and runCatching turns that into the default. Numbers are clamped, so a stored
    // padding of 60 reads as 48.
    val settings: StateFlow<ReaderSettings> = dataStore.data.map { prefs ->
        ReaderSettings(
            theme = runCatching { ReaderTheme.valueOf(prefs[KEY_THEME] ?: ReaderTheme.LIGHT.name) }
                .getOrDefault(ReaderTheme.LIGHT),
            fontSize = (prefs[KEY_FONT_SIZE] ?: 19).coerceIn(ReaderTextLimits.MIN_FONT_SIZE, ReaderTextLimits.MAX_FONT_SIZE),
            lineHeightMultiplier = ReaderTextLimits.snapLineHeight(prefs[KEY_LINE_HEIGHT] ?: 1.8f),
            horizontalPadding = (prefs[KEY_PADDING] ?: 22).coerceIn(8, 48),
            pageMode = runCatching { PageMode.valueOf(prefs[KEY_PAGE_MODE] ?: PageMode.COVER.name) }
                .getOrDefault(PageMode.COVER),
            followSystemBrightness = prefs[KEY_FOLLOW_BRIGHTNESS] ?: true,
            screenDim = (prefs[KEY_SCREEN_DIM] ?: 0f).coerceIn(0f, 0.65f),
            keepScreenOn = prefs[KEY_KEEP_SCREEN_ON] ?: true,
            useSerif = prefs[KEY_SERIF] ?: false,
            txtEncoding = runCatching {
                TxtEncoding.valueOf(prefs[KEY_TXT_ENCODING] ?: TxtEncoding.AUTO.name)
            }.getOrDefault(TxtEncoding.AUTO)
        )
    }.stateIn(scope, SharingStarted.Eagerly, ReaderSettings())

    // Enums are stored by name, so renaming a constant makes its old saved value read back as the
    // default.
    suspend fun setTheme(theme: ReaderTheme) = edit { it[KEY_THEME] = theme.name }
    suspend fun setFontSize(size: Int) = edit { it[KEY_FONT_SIZE] = size.coerceIn(ReaderTextLimits.MIN_FONT_SIZE, ReaderTextLimits.MAX_FONT_SIZE) }
    suspend fun setLineHeight(value: Float) = edit { it[KEY_LINE_HEIGHT] = ReaderTextLimits.snapLineHeight(value) }
    suspend fun setHorizontalPadding(value: Int) = edit { it[KEY_PADDING] = value.coerceIn(8, 48) }
    suspend fun setPageMode(mode: PageMode) = edit { it[KEY_PAGE_MODE] = mode.name }
    suspend fun setFollowSystemBrightness(enabled: Boolean) = edit { it[KEY_FOLLOW_BRIGHTNESS] = enabled }
    // Clamped the same way as on reading: 0.9 is stored as 0.65 and -0.2 as 0.
    suspend fun setScreenDim(value: Float) = edit { it[KEY_SCREEN_DIM] = value.coerceIn(0f, 0.65f) }
    suspend fun setKeepScreenOn(enabled: Boolean) = edit { it[KEY_KEEP_SCREEN_ON] = enabled }
    suspend fun setUseSerif(useSerif: Boolean) = edit { it[KEY_SERIF] = useSerif }
    suspend fun setTxtEncoding(encoding: TxtEncoding) = edit { it[KEY_TXT_ENCODING] = encoding.name }

    // DataStore.edit applies the block as one atomic update and suspends until it is written;
    // write errors such as IOException reach the caller.
    private suspend fun edit(block: (MutablePreferences) -> Unit) {
        dataStore.edit { block(it) }
    }

    // These strings are the on-disk keys; changing one leaves earlier saved values unread.
    private companion object {
        val KEY_THEME = stringPreferencesKey("theme")
        val KEY_FONT_SIZE = intPreferencesKey("font_size")
        val KEY_LINE_HEIGHT = floatPreferencesKey("line_height")
        val KEY_PADDING = intPreferencesKey("padding")
        val KEY_PAGE_MODE = stringPreferencesKey("page_mode")
        val KEY_FOLLOW_BRIGHTNESS = booleanPreferencesKey("follow_system_brightness")
        val KEY_SCREEN_DIM = floatPreferencesKey("screen_dim")
        val KEY_KEEP_SCREEN_ON = booleanPreferencesKey("keep_screen_on")
        val KEY_SERIF = booleanPreferencesKey("serif")
        val KEY_TXT_ENCODING = stringPreferencesKey("txt_encoding")
    }
}
