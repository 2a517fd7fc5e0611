/*
 * Renders the body of the bulk-import card from an ImportUiState, switching on its running flag.
 * While running, it shows a progress bar, a count and parse-percentage line, and a hint. Once
 * finished, it shows the success count, then either the messages or a closing hint, and a button.
 * The composable holds no state, and the caller owns dismissal through onDismiss.
 */
package com.brirovex.reader.ui.bookshelf

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brirovex.reader.ui.components.FlowButton
import com.brirovex.reader.ui.theme.BrirovexColors
import com.brirovex.reader.ui.theme.Danger

/** Content of the bulk-import progress card. */
@Composable
internal fun ImportProgressContent(
    state: ImportUiState,
    colors: BrirovexColors,
    importProgressValue: Float,
    onDismiss: () -> Unit,
) {
    Text(
        text = if (state.running) "正在导入" else "导入完成",
        color = colors.textPrimary,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(14.dp))
    if (state.running) {
        // The bar reads importProgressValue, a separate input from state.percent, so the bar and
        // the percentage text need not match.
        LinearProgressIndicator(
            progress = { importProgressValue },
            color = colors.accent,
            trackColor = colors.surfaceTop,
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)),
        )
        Spacer(Modifier.height(10.dp))
        // toInt truncates toward zero, so a percent of 0.456 gives 45.6 and shows as 45%.
        Text(
            "${state.current} / ${state.total} 本 · 解析 ${(state.percent * 100).toInt()}%",
            color = colors.textSecondary,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "大文件需要转码与分章，请保持应用在前台",
            color = colors.textSecondary.copy(alpha = 0.7f),
            fontSize = 11.sp,
        )
    } else {
        Text("成功导入 ${state.successCount} 本", color = colors.textPrimary, fontSize = 14.sp)
        // Each message gets its own bullet line in the danger colour. The closing hint appears
        // only when there are no messages.
        if (state.messages.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            for (message in state.messages) {
                Text("· $message", color = Danger, fontSize = 12.sp, lineHeight = 18.sp)
            }
        } else {
            Spacer(Modifier.height(6.dp))
            Text(
                "窗口将在 2 秒后自动关闭",
                color = colors.textSecondary.copy(alpha = 0.75f),
                fontSize = 11.sp,
            )
        }
        Spacer(Modifier.height(14.dp))
        // The button is shown only after running turns false, so onDismiss cannot fire mid-import
        // from this content.
        FlowButton("完成", onClick = onDismiss)
    }
}
