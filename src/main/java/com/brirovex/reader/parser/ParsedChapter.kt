package com.brirovex.reader.parser

/** A parsed chapter: its title and its start and end offsets in the book text. */
data class ParsedChapter(
    val title: String,
    val start: Long,
    val end: Long,
)
