package com.brirovex.reader.ui.reader

import androidx.compose.runtime.Composer
import com.brirovex.reader.data.prefs.ReaderSettings

// Restart lambda for the reader menus: holds every argument so the content can be recomposed on its own.
class ReaderMenusLambda4(
    val state: ReaderState,
    val settings: ReaderSettings,
    val enabled: Boolean,
    val fontSize: Float,
    val onAction4: (Int?) -> Unit,
    val onAction5: (ReaderState?) -> Unit,
    val onAction6: () -> Unit,
    val onAction7: (String?) -> Unit,
    val onAction8: () -> Unit,
    val onAction9: () -> Unit,
    val onAction10: (Float?) -> Unit,
    val onAction11: (Float?) -> Unit,
    val onAction12: (Int?) -> Unit,
    val onAction13: (Int?) -> Unit,
    val onAction14: (ReaderTheme?) -> Unit,
    val onAction15: (Boolean?) -> Unit,
    val onAction16: (ReaderFont?) -> Unit,
    val onAction17: () -> Unit,
    val mask: Int,
    val mask1: Int,
) : kotlin.jvm.functions.Function2<Composer, Int, kotlin.Unit> {
    /**
     * Reruns the content with the arguments captured at creation and only the new composer and
     * changed value, so mask and mask1 stay as the first call set them.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are positional and must keep ReaderMenusContent's parameter order.
        ReaderMenusContent(state, settings, enabled, fontSize, onAction4, onAction5, onAction6, onAction7, onAction8, onAction9, onAction10, onAction11, onAction12, onAction13, onAction14, onAction15, onAction16, onAction17, mask, mask1, composer, changed)
    }
}
