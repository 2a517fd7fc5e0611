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

/** Content of the bar that shows while books are multi-selected. */
@Composable
private fun SelectionBarContent(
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
        ) { SelectAllLabel(allSelected, colors) }
        TextButton(onClick = viewModel::deleteSelection) { DeleteLabel(colors) }
        // Cancel goes through the caller's confirm callback with true rather than through the view
        // model.
        TextButton(onClick = { confirm(true) }) { CancelLabel() }
    }
}
