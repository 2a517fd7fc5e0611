package com.brirovex.reader.ui.bookshelf

/** 批量导入流水：[current]/[total] 是进度，[successCount] 是成功个数 */
data class ImportUiState(
    val running: Boolean = false,
    val done: Boolean = false,
    val current: Int = 0,
    val total: Int = 0,
    val percent: Float = 0f,
    val successCount: Int = 0,
    val messages: List<String> = emptyList(),
)
