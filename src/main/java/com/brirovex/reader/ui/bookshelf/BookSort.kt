/*
 * Lists the bookshelf sort orders, each paired with a text label.
 */
package com.brirovex.reader.ui.bookshelf

enum class BookSort(val label: String) {
    RECENT("最近阅读"),
    ADDED("添加时间"),
    TITLE("书名"),
}
