/*
 * Gives a key lambda that ignores its item and always returns null.
 */
package com.brirovex.reader.ui.bookshelf

object NoItemKey : (Any) -> Any? {

    override fun invoke(item: Any): Any? {
        return null
    }
}
