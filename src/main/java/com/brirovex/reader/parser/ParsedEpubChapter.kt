package com.brirovex.reader.parser

/**
 * A single chapter extracted from an EPUB book.
 */
data class ParsedEpubChapter(
    /** Chapter title. */
    val title: String,
    /** Location of the chapter within the EPUB. */
    val href: String,
    /** Content of the chapter. */
    val content: String,
)
