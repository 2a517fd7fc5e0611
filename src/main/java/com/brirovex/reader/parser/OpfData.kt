/*
 * Holds the title, author, ordered manifest entries, spine, and optional toc and cover ids read
 * from an OPF package.
 */
package com.brirovex.reader.parser

internal data class OpfData(
    val title: String,
    val author: String,
    val manifest: LinkedHashMap<String, ManifestItem>,
    val spine: List<String>,
    val tocId: String?,
    val coverMetaId: String?,
)
