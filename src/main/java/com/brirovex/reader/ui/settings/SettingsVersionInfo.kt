/*
 * Renders a version line and an explanatory paragraph as bare composables, so the caller's layout
 * arranges them, using colors from the given palette.
 */
package com.brirovex.reader.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brirovex.reader.ui.theme.BrirovexColors

@Composable
fun SettingsVersionInfo(colors: BrirovexColors) {
    Text("版本 1.0.0 · 个人本地阅读器", color = colors.textPrimary, fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))
    // The paragraph uses the secondary color at 12 sp, with 19 sp line spacing.
    Text(
        "应用不申请网络权限，书籍与阅读数据仅保存在本机；支持 TXT / EPUB 格式，导入的文件会复制到应用私有目录。",
        color = colors.textSecondary,
        fontSize = 12.sp,
        lineHeight = 19.sp
    )
}
