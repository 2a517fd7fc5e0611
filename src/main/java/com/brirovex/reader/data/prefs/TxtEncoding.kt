/*
 * Lists the TXT encodings a user can choose, each with a display label.
 */
package com.brirovex.reader.data.prefs

import java.nio.charset.Charset

/** 手动选择 TXT 编码。 */
enum class TxtEncoding(val label: String, private val charsetName: String?) {
    AUTO("自动识别", null),
    UTF8("UTF-8", "UTF-8"),
    GB18030("GBK/GB18030", "GB18030"),
    BIG5("Big5 繁体", "Big5"),
    UTF16LE("UTF-16LE", "UTF-16LE"),
    UTF16BE("UTF-16BE", "UTF-16BE");

    /**
     * Null for AUTO, or when Charset.forName throws for the name.
     */
    fun toCharset(): Charset? = charsetName?.let { runCatching { Charset.forName(it) }.getOrNull() }
}
