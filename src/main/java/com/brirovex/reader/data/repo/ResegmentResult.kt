package com.brirovex.reader.data.repo

import com.brirovex.reader.data.model.ChapterEntity
import com.brirovex.reader.data.model.ProgressEntity

/** Result of re-segmenting one book: its new chapters and the reading progress, if any. */
data class ResegmentResult(
    val chapters: List<ChapterEntity>,
    val progress: ProgressEntity?,
)
