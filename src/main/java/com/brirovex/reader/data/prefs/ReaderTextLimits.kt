/*
 * Sets the bounds and step sizes for font size and line-height multiplier.
 */
package com.brirovex.reader.data.prefs

import kotlin.math.round

object ReaderTextLimits {
    const val MIN_FONT_SIZE = 12
    const val MAX_FONT_SIZE = 30
    const val FONT_SIZE_STEP = 1

    const val MIN_LINE_HEIGHT = 1.2f
    const val MAX_LINE_HEIGHT = 2.6f
    const val LINE_HEIGHT_STEP = 0.1f
    val LINE_HEIGHT_STEPS: Int = 12

    /**
     * Rounds to the nearest 0.1 step, then clamps to the range, so 1.84 becomes 1.8 and 3.0
     * becomes 2.6.
     */
    fun snapLineHeight(value: Float): Float =
        (round(value / LINE_HEIGHT_STEP) * LINE_HEIGHT_STEP).coerceIn(MIN_LINE_HEIGHT, MAX_LINE_HEIGHT)
}
