package com.brirovex.reader.parser

/**
 * Result of parsing a plain-text book.
 */
data class ParsedTxt(
    val title: String,
    val chapters: List<ParsedChapter>,
    val charsetName: String,
    val byteSize: Long,
)
