package com.brirovex.reader.parser

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

/**
 * Decides the text encoding of a TXT file.
 *
 * Strategy:
 *  1. BOM (deterministic), then BOM-less UTF-16 detected from NUL byte positions.
 *  2. Otherwise sample up to three regions (start, middle, end) and require each
 *     sample to decode as valid UTF-8 (a multibyte sequence cut off at the sample
 *     end is tolerated): all pass → UTF-8, else → GB18030 (falling back to GBK
 *     where GB18030 is unavailable).
 */
object CharsetDetector {

    private const val SAMPLE_BYTES = 32 * 1024

    fun detect(file: File): Charset {
        val size = file.length()
        if (size <= 0) return Charsets.UTF_8 // empty file: any decoder yields ""
        RandomAccessFile(file, "r").use { raf ->
            val headLen = minOf(SAMPLE_BYTES.toLong(), size).toInt()
            val head = readSample(raf, 0, headLen)
            // The head is empty if nothing could be read, so it is treated like an empty file.
            if (head.isEmpty()) return Charsets.UTF_8

            // 1. BOM is deterministic.
            bomOf(head)?.let { return it }
            looksLikeUtf16(head)?.let { return it }

            // 2. Sample 3 regions; every sample must be valid UTF-8, else GB18030.
            val offsets = sampleOffsets(size)
            val allUtf8 = offsets.all { off ->
                val len = minOf(SAMPLE_BYTES.toLong(), size - off).toInt()
                len <= 0 || isUtf8Prefix(stripLeadingContinuation(readSample(raf, off, len)))
            }
            return if (allUtf8) Charsets.UTF_8 else gb18030()
        }
    }

    /** Three sample offsets spanning the file: start, middle, and last sample window. */
    private fun sampleOffsets(size: Long): List<Long> {
        val tail = (size - SAMPLE_BYTES).coerceAtLeast(0)
        val mid = tail / 2
        // Files up to 32 KiB give tail and mid 0, so only one sample is taken; 102400 bytes give
        // offsets 0, 34816 and 69632.
        return listOf(0L, mid, tail).distinct()
    }

    private fun readSample(raf: RandomAccessFile, offset: Long, len: Int): ByteArray {
        if (len <= 0) return ByteArray(0)
        val buf = ByteArray(len)
        raf.seek(offset)
        var total = 0
        while (total < len) {
            val n = raf.read(buf, total, len - total)
            if (n <= 0) break
            total += n
        }
        // A short read at end of file returns only the bytes actually read.
        return if (total == len) buf else buf.copyOf(total)
    }

    private fun bomOf(bytes: ByteArray): Charset? = when {
        bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() &&
            bytes[2] == 0xBF.toByte() -> Charsets.UTF_8
        bytes.size >= 4 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() &&
            bytes[2] == 0x00.toByte() && bytes[3] == 0x00.toByte() ->
            Charset.forName("UTF-32LE")
        bytes.size >= 4 && bytes[0] == 0x00.toByte() && bytes[1] == 0x00.toByte() &&
            bytes[2] == 0xFE.toByte() && bytes[3] == 0xFF.toByte() ->
            Charset.forName("UTF-32BE")
        // Checked after the UTF-32LE case, whose BOM FF FE 00 00 also starts with FF FE.
        bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() ->
            Charsets.UTF_16LE
        bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() ->
            Charsets.UTF_16BE
        else -> null
    }

    // BOM-less UTF-16: mostly-ASCII text has a NUL in every other byte. Count NULs at odd
    // (little-endian) and even (big-endian) positions over an even-length sample of up to 8 KiB.
    private fun looksLikeUtf16(bytes: ByteArray): Charset? {
        // Clearing the low bit keeps the length even, so bytes[i + 1] stays in range; 8191 bytes
        // become 8190.
        val n = minOf(bytes.size, 8192) and 1.inv()
        if (n < 256) return null
        var le = 0
        var be = 0
        var i = 0
        while (i < n) {
            if (bytes[i].toInt() == 0) be++
            if (bytes[i + 1].toInt() == 0) le++
            i += 2
        }
        val pairs = n / 2
        return when {
            // More than 35% of pairs must hold a NUL: with 4096 pairs, at least 1434.
            // Little-endian wins when both pass.
            le > pairs * 0.35 -> Charsets.UTF_16LE
            be > pairs * 0.35 -> Charsets.UTF_16BE
            else -> null
        }
    }

    // A sample window may start mid-character. Strip up to three leading 10xxxxxx
    // continuation bytes so a correct UTF-8 file isn't rejected on the window's first
    // partial sequence.
    private fun stripLeadingContinuation(bytes: ByteArray): ByteArray {
        if (bytes.isEmpty()) return bytes
        var i = 0
        // At most three, since a UTF-8 character has no more than three continuation bytes.
        while (i < bytes.size && i < 3 && (bytes[i].toInt() and 0xC0) == 0x80) i++
        return if (i == 0) bytes else bytes.copyOfRange(i, bytes.size)
    }

    /**
     * Strict-UTF-8 check on a possibly empty buffer. Empty → true (can't disqualify).
     * Decoding with endOfInput = false lets a multibyte sequence cut off at the window
     * end pass instead of being reported as malformed.
     */
    private fun isUtf8Prefix(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) return true
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            val input = ByteBuffer.wrap(bytes)
            // UTF-8 never decodes to more chars than bytes, so this output buffer cannot overflow.
            val out = CharBuffer.allocate(bytes.size + 2)
            val r = decoder.decode(input, out, /* endOfInput = */ false)
            // A trailing incomplete sequence gives underflow, not an error, so it passes.
            !r.isError
        } catch (e: Exception) {
            false
        }
    }

    /** GB18030 looked up by name; GBK where the runtime lacks it. */
    private fun gb18030(): Charset = try {
        Charset.forName("GB18030")
    } catch (e: Throwable) {
        Charset.forName("GBK")
    }
}
