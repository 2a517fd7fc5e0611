package com.brirovex.reader.parser

/**
 * Result of parsing an EPUB book.
 */
data class ParsedEpub(
    val title: String,
    val author: String,
    val coverBytes: ByteArray?,
    /** File extension of the cover image. */
    val coverExtension: String,
    val chapters: List<ParsedEpubChapter>,
)
