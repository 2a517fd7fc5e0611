/*
 * Lists the reader colour themes, each with a display label.
 */
package com.brirovex.reader.data.prefs

/** 閲覧テーマ。 */
enum class ReaderTheme(val label: String) {
    DARK("深色"),
    LIGHT("日间"),
    BOOK("书籍"),
    EYE("护眼"),
}
