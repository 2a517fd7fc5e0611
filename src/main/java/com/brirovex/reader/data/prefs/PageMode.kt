/*
 * Lists the page-turn animation modes, each with a display label.
 */
package com.brirovex.reader.data.prefs

/** Page-turn animation mode. */
enum class PageMode(val label: String) {
    COVER("覆盖"),
    SLIDE("平移"),
    CURL("仿真"),
    SCROLL("滚动"),
}
