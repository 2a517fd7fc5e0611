package com.brirovex.reader.parser

import java.io.FilterInputStream
import java.io.InputStream

/** Passes reads through and counts the bytes read so far, for parse progress. */
internal class CountingInputStream(input: InputStream) : FilterInputStream(input) {
    var bytesRead = 0L
        private set

    override fun read(): Int = super.read().also { if (it >= 0) bytesRead++ }

    override fun read(b: ByteArray, off: Int, len: Int): Int =
        super.read(b, off, len).also { if (it > 0) bytesRead += it }
}
