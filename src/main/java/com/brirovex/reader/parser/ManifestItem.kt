package com.brirovex.reader.parser

/** One entry of an OPF manifest. */
internal data class ManifestItem(val href: String, val mediaType: String, val properties: String)
