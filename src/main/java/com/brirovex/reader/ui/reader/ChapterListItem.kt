/*
 * Draws one chapter row, found by its position in items, and reports a tap on the row with that
 * chapter's index. A row is highlighted when its chapter index equals the reader's current
 * chapter. The highlight sets the background tint, the title colour and the font weight together.
 * The title is cut to one line with an ellipsis, and a one-based chapter number sits beside it.
 */
package com.brirovex.reader.ui.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brirovex.reader.data.model.ChapterEntity
import com.brirovex.reader.ui.theme.BrirovexColors

@Composable
fun LazyItemScope.ChapterListItem(
    index: Int,
    items: List<ChapterEntity>,
    state: ReaderState,
    colors: BrirovexColors,
    onChapterClick: (Int) -> Unit,
) {
    // Reads the list directly, so index must lie within items or this throws.
    val chapter = items[index]
    // Compares the chapter's own index field with the reader state, not the list position passed
    // in.
    val isCurrent = chapter.index == state.chapterIndex
    // Keeps the same lambda across recompositions until the callback or the chapter changes, and
    // sends the chapter's index rather than its list position.
    val tapAction = remember(onChapterClick, chapter) {
        { onChapterClick(chapter.index) }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isCurrent) colors.accent.copy(alpha = 0.14f) else Color.Transparent)
            .clickable(onClick = tapAction)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = chapter.title,
            color = if (isCurrent) colors.accent else colors.textPrimary,
            fontSize = 13.sp,
            fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Shows a one-based number, so chapter index 0 is shown as 1.
        Text(
            text = (chapter.index + 1).toString(),
            color = colors.textSecondary,
            fontSize = 11.sp,
        )
    }
}
