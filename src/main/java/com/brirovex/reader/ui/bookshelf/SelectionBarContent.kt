package com.brirovex.reader.ui.bookshelf

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import com.brirovex.reader.data.model.BookWithProgress
import com.brirovex.reader.ui.theme.BrirovexColors
import com.brirovex.reader.ui.theme.Danger

/** Content of the bar that shows while books are multi-selected. */
@Composable
internal fun SelectionBarContent(
    selection: Set<String>,
    books: List<BookWithProgress>,
    colors: BrirovexColors,
    viewModel: BookshelfViewModel,
    confirm: (Boolean) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "已选 ${selection.size} 本",
            color = colors.textPrimary,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        // Compares sizes only, not ids. An empty shelf never counts as all selected, so the button
        // then calls selectAll with an empty list.
        val allSelected = books.isNotEmpty() && selection.size >= books.size
        TextButton(
            onClick = {
                if (allSelected) viewModel.clearSelection()
                else viewModel.selectAll(books.map { it.book.id })
            },
        ) { SelectAllToggleLabel(allSelected, colors)() }
        // Delete only raises the caller's confirmation with true; cancel clears the selection
        // through the view model.
        TextButton(onClick = { confirm(true) }) { DeleteLabel(colors) }
        TextButton(onClick = ClearSelectionFunction(viewModel)) { CancelLabel(colors)() }
    }
}

/** Delete label, in the danger colour on every theme. */
@Composable
private fun DeleteLabel(colors: BrirovexColors) {
    Text("删除", color = Danger)
}
