/*
 * Function object that returns null for every argument it receives.
 */
package com.brirovex.reader.ui.reader

object ChapterListNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
