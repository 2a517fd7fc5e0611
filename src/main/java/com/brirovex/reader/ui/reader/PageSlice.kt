package com.brirovex.reader.ui.reader

/**
 * 一页在原文中的范围（半开区间 [charStart, charEnd)）。
 * lineStart..lineEnd 为这一页占用的行。
 */
data class PageSlice(
    val lineStart: Int,
    val lineEnd: Int,
    val charStart: Int,
    val charEnd: Int,
)
