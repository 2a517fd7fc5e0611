/*
 * Renders the library screen: a header, an optional search field, sort chips and an adaptive grid
 * of book cards, all driven by flows collected from BookshelfViewModel. User actions go back as
 * view-model calls such as setQuery, setSort, toggleSelection, importBooks, deleteSelected and
 * dismissImportResult. Screen-local state only tracks whether the search field and the delete
 * confirmation are shown. A non-empty selection turns taps into selection toggles and slides in a
 * bottom action bar. Import progress appears in a dialog that cannot be dismissed while running,
 * and a clean success closes itself after two seconds.
 */
package com.brirovex.reader.ui.bookshelf

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.brirovex.reader.data.model.BookWithProgress
import com.brirovex.reader.ui.components.FlowButton
import com.brirovex.reader.ui.components.FlowingBackground
import com.brirovex.reader.ui.components.GlassIconButton
import com.brirovex.reader.ui.components.GlassPanel
import com.brirovex.reader.ui.theme.Danger
import com.brirovex.reader.ui.theme.LocalBrirovexColors
import java.io.File
import kotlinx.coroutines.delay

/**
 * MIME filters handed to the system document picker; application/octet-stream also admits files
 * that the provider reports only with the generic binary type.
 */
private val BOOK_PICKER_MIME_TYPES = arrayOf(
    "text/plain",
    "application/epub+zip",
    "application/octet-stream",
)

/**
 * onOpenBook receives a book id and is only called when nothing is selected; onOpenSettings is
 * passed straight through to the header.
 */
@Composable
fun BookshelfScreen(
    viewModel: BookshelfViewModel,
    onOpenBook: (String) -> Unit,
    onOpenSettings: () -> Unit,
) {
    // Each flow is collected only while the lifecycle is at least STARTED, and the last value is
    // kept for recomposition.
    val books by viewModel.books.collectAsStateWithLifecycle()
    val query by viewModel.query.collectAsStateWithLifecycle()
    val sort by viewModel.sort.collectAsStateWithLifecycle()
    val selection by viewModel.selection.collectAsStateWithLifecycle()
    val importState by viewModel.importState.collectAsStateWithLifecycle()
    val colors = LocalBrirovexColors.current
    // These flags use remember rather than rememberSaveable, so they reset when the screen leaves
    // composition or the activity is recreated.
    var searchOpen by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // OpenMultipleDocuments yields an empty list when the picker is cancelled, and importBooks is
    // still called with that list.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> viewModel.importBooks(uris) }

    // 成功后短暂显示结果再消失（失败时保留在对话框里让用户看到）。
    LaunchedEffect(importState.done, importState.successCount, importState.messages.size) {
        // The keys restart this effect whenever done, successCount or the message count changes. A
        // newer import that changes them during the wait cancels the pending dismissal. Example: 3
        // successes with no messages closes the dialog after 2 s, while 2 successes with 1 message
        // keep it open.
        if (importState.done && !importState.running &&
            importState.successCount > 0 && importState.messages.isEmpty()
        ) {
            delay(2000)
            viewModel.dismissImportResult()
        }
    }

    // The outer Box lets the selection bar float over the grid instead of taking space in the
    // Column.
    Box(Modifier.fillMaxSize()) {
        FlowingBackground(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                BookshelfHeader(
                    count = books.size,
                    onSearch = { searchOpen = !searchOpen },
                    onImport = { launcher.launch(BOOK_PICKER_MIME_TYPES) },
                    onOpenSettings = onOpenSettings,
                )

                AnimatedVisibility(visible = searchOpen) {
                    SearchField(query = query, onQueryChange = viewModel::setQuery)
                }

                SortRow(sort = sort, onSortChange = viewModel::setSort)

                // The import prompt replaces the grid whenever the emitted list is empty.
                if (books.isEmpty()) {
                    EmptyShelf(onImport = { launcher.launch(BOOK_PICKER_MIME_TYPES) })
                } else {
                    // Adaptive(108.dp) fits as many columns of at least 108 dp as the width
                    // allows. On a 360 dp screen, 324 dp remain after padding, and (324 + 14) /
                    // (108 + 14) = 2.77 gives 2 columns. The 140 dp bottom padding keeps the last
                    // row reachable above the floating selection bar.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(108.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = 4.dp, bottom = 140.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Keying by book id keeps each card's state with its book when sorting or
                        // filtering reorders the list. Lazy grids reject duplicate keys, so ids
                        // must be unique.
                        items(books, key = { it.book.id }) { item ->
                            BookCard(
                                progress = item,
                                selected = item.book.id in selection,
                                selectionMode = selection.isNotEmpty(),
                                onClick = {
                                    if (selection.isNotEmpty()) viewModel.toggleSelection(item.book.id)
                                    else onOpenBook(item.book.id)
                                },
                                onLongClick = { viewModel.toggleSelection(item.book.id) },
                            )
                        }
                    }
                }
            }
        }

        // 多选操作栏
        AnimatedVisibility(
            visible = selection.isNotEmpty(),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(16.dp),
            enter = fadeIn() + slideInVertically { it },
            exit = fadeOut() + slideOutVertically { it },
        ) {
            // GlassPanel gets a 20 dp corner radius and tight vertical padding here, which makes
            // the bar shorter than the grid's 140 dp bottom padding.
            GlassPanel(
                modifier = Modifier.fillMaxWidth(),
                cornerRadius = 20.dp,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            ) {
                // The trailing lambda only raises the confirmation flag; nothing is deleted until
                // the dialog below is confirmed.
                SelectionBarContent(selection, books, colors, viewModel) { confirmDelete = true }
            }
        }
    }

    // The dialog stays shown from the start of an import until dismissImportResult clears both
    // running and done.
    if (importState.running || importState.done) {
        ImportDialog(importState, onDismiss = { viewModel.dismissImportResult() })
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; viewModel.deleteSelected() }) {
                    // The confirm button clears the flag before calling deleteSelected, so the
                    // dialog closes even if deletion takes a while.
                    deleteConfirmLabel()
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { CancelLabel(colors)() } },
            title = { deleteDialogTitle() },
            text = { deleteDialogText() },
        )
    }
}

/**
 * count is the size of whatever list the screen passes in, so it follows the current emitted list.
 */
@Composable
private fun BookshelfHeader(
    count: Int,
    onSearch: () -> Unit,
    onImport: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val colors = LocalBrirovexColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title block take the leftover width and pushes the three buttons to
        // the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "酷书",
                color = colors.textPrimary,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 3.sp,
            )
            Spacer(Modifier.height(6.dp))
            // Decorative 46 × 3 dp pill drawn with the same glowA→glowB gradient used by the
            // progress bars.
            Box(
                Modifier
                    .width(46.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Brush.horizontalGradient(listOf(colors.glowA, colors.glowB))),
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "本地书库 · $count 本",
                color = colors.textSecondary,
                fontSize = 12.sp,
            )
        }
        // Search only toggles the field's visibility, so hiding it leaves the current query in the
        // view model.
        GlassIconButton(onClick = onSearch) { searchIcon() }
        Spacer(Modifier.width(10.dp))
        GlassIconButton(onClick = onImport) { importIcon() }
        Spacer(Modifier.width(10.dp))
        GlassIconButton(onClick = onOpenSettings) { settingsIcon() }
    }
}

/**
 * The placeholder and the text field share one Box, so the hint is drawn underneath and only while
 * the query is empty.
 */
@Composable
private fun SearchField(query: String, onQueryChange: (String) -> Unit) {
    val colors = LocalBrirovexColors.current
    GlassPanel(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        cornerRadius = 16.dp,
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp), tint = colors.textSecondary)
            Spacer(Modifier.width(10.dp))
            Box(modifier = Modifier.weight(1f)) {
                if (query.isEmpty()) {
                    Text("搜索书名或作者", color = colors.textSecondary.copy(alpha = 0.7f), fontSize = 14.sp)
                }
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = colors.textPrimary, fontSize = 14.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(colors.accent),
                )
            }
            // The clear icon sends "" through the same callback as typing, so clearing follows the
            // normal setQuery path.
            if (query.isNotEmpty()) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "清空",
                    modifier = Modifier.size(18.dp).clickable { onQueryChange("") },
                    tint = colors.textSecondary,
                )
            }
        }
    }
}

/**
 * Draws one chip for each BookSort entry in declaration order, and exactly one chip matches the
 * current sort.
 */
@Composable
private fun SortRow(sort: BookSort, onSortChange: (BookSort) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BookSort.entries.forEach { option ->
            SortChip(
                label = option.label,
                selected = option == sort,
                onClick = { onSortChange(option) },
            )
        }
    }
}

/**
 * A selected chip gets a gradient fill with a transparent border; unselected chips use the surface
 * gradient with a faint 25% border.
 */
@Composable
private fun SortChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalBrirovexColors.current
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(
                if (selected) Brush.horizontalGradient(
                    listOf(colors.glowA.copy(alpha = 0.9f), colors.glowB.copy(alpha = 0.9f)),
                ) else Brush.verticalGradient(listOf(colors.surfaceTop, colors.surfaceBottom)),
            )
            .border(
                1.dp,
                if (selected) Color.Transparent else colors.borderTop.copy(alpha = 0.25f),
                RoundedCornerShape(50),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 7.dp),
    ) {
        Text(
            label,
            color = if (selected) Color.White else colors.textSecondary,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * The 80 dp bottom padding moves the centred panel above the true centre of the remaining space.
 */
@Composable
private fun EmptyShelf(onImport: () -> Unit) {
    val colors = LocalBrirovexColors.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 0.dp, bottom = 80.dp, start = 28.dp, end = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        GlassPanel(Modifier.fillMaxWidth(), 26.dp, true) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "书架还是空的",
                    color = colors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    "导入手机中的 TXT / EPUB 小说\n开启沉浸式阅读体验",
                    color = colors.textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 21.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(22.dp))
                FlowButton(text = "导入第一本书", onClick = onImport)
            }
        }
    }
}

/**
 * Used by the grid above. selectionMode decides whether the check badge is drawn, and selected
 * decides whether that badge is filled.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun BookCard(
    progress: BookWithProgress,
    selected: Boolean,
    selectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val colors = LocalBrirovexColors.current
    // A null progress counts as 0, and clamping guards the bar width, so 1.2 becomes 1 and -0.1
    // becomes 0.
    val percent = (progress.progress?.percent ?: 0f).coerceIn(0f, 1f)
    // Keyed on the title, so the gradient is recomputed only when the title changes.
    val gradient = remember(progress.book.title) { coverGradient(progress.book.title) }
    val shape = RoundedCornerShape(16.dp)

    // Clipping before combinedClickable bounds the press ripple to the rounded card.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
    ) {
        // 封面
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.72f)
                .clip(shape)
                .background(Brush.linearGradient(gradient))
                .border(1.dp, colors.borderTop.copy(alpha = 0.25f), shape),
        ) {
            // When a cover file exists it is cropped over the gradient, which stays underneath
            // while the image loads or if it isn't drawn.
            if (progress.book.coverPath != null) {
                AsyncImage(
                    model = File(progress.book.coverPath),
                    contentDescription = progress.book.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // SpaceBetween pins the title to the top and the format label to the bottom of the
                // text-only cover.
                Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.SpaceBetween) {
                    // take(12) counts UTF-16 chars, and maxLines with ellipsis still caps the
                    // height in the narrow card.
                    Text(
                        progress.book.title.take(12),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 22.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                    )
                    Text(
                        progress.book.format,
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 10.sp,
                        letterSpacing = 1.sp,
                    )
                }
            }
            // 底部进度条
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(Color.Black.copy(alpha = 0.35f)),
            ) {
                // fillMaxWidth(percent) uses the clamped fraction directly; for example, 0.37
                // fills 37% of the track.
                Box(
                    Modifier
                        .fillMaxWidth(percent)
                        .height(3.dp)
                        .background(Brush.horizontalGradient(listOf(colors.glowA, colors.glowB))),
                )
            }
            // The badge appears on every card once any book is selected, which signals that taps
            // now toggle selection.
            if (selectionMode) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(if (selected) colors.accent else Color.Black.copy(alpha = 0.35f))
                        .border(1.5.dp, if (selected) colors.accent else Color.White.copy(alpha = 0.85f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    if (selected) {
                        Icon(Icons.Default.Check, contentDescription = "已选中", modifier = Modifier.size(14.dp), tint = Color.White)
                    }
                }
            }
        }

        Spacer(Modifier.height(7.dp))
        Text(
            progress.book.title,
            color = colors.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.height(2.dp))
        // toInt truncates, so 0.375 shows "37%" and 0.004 shows "0% · 已读" because it is still
        // above zero.
        Text(
            if (percent > 0f) "${(percent * 100).toInt()}% · 已读" else "未开始",
            color = colors.textSecondary,
            fontSize = 11.sp,
        )
    }
}

/**
 * Dismissal is forwarded only when no import is running.
 */
@Composable
private fun ImportDialog(state: ImportUiState, onDismiss: () -> Unit) {
    val colors = LocalBrirovexColors.current
    // The total > 0 check avoids dividing by zero before the count is known; 3 of 8 gives 0.375.
    val progress = if (state.total > 0) state.current.toFloat() / state.total else 0f
    // Back presses and outside taps are ignored while state.running is true.
    Dialog(onDismissRequest = { if (!state.running) onDismiss() }) {
        GlassPanel(
            modifier = Modifier.fillMaxWidth(),
            cornerRadius = 24.dp,
            contentPadding = PaddingValues(20.dp),
        ) {
            ImportProgressContent(state, colors, progress, onDismiss)
        }
    }
}

/**
 * Picks one of five fixed two-color gradients from the title, so a title keeps the same cover
 * colors across runs because String.hashCode is deterministic.
 */
private fun coverGradient(title: String): List<Color> {
    val palettes = listOf(
        listOf(Color(0xFF6C5CE7), Color(0xFF00C2FF)),
        listOf(Color(0xFF2D1B69), Color(0xFF8F7BFF)),
        listOf(Color(0xFF0F3057), Color(0xFF00B4D8)),
        listOf(Color(0xFF4A1B3D), Color(0xFFB06AB3)),
        listOf(Color(0xFF14342B), Color(0xFF3FBF9F)),
    )
    // The mask clears the sign bit so the index is never negative, a case where abs() would fail
    // for Int.MIN_VALUE. Example: a hash of -7 masks to 2147483641, and 2147483641 % 5 = 1.
    val index = (title.hashCode() and 0x7FFFFFFF) % palettes.size
    return palettes[index]
}

/**
 * These three icon helpers supply the header buttons with their content descriptions for
 * accessibility.
 */
@Composable
private fun searchIcon() = Icon(Icons.Default.Search, contentDescription = "搜索", modifier = Modifier.size(20.dp))

@Composable
private fun importIcon() = Icon(Icons.Default.Add, contentDescription = "导入", modifier = Modifier.size(20.dp))

@Composable
private fun settingsIcon() = Icon(Icons.Default.Settings, contentDescription = "设置", modifier = Modifier.size(20.dp))

/**
 * Title and body of the delete confirmation; the body states that files and reading progress are
 * removed together.
 */
@Composable
private fun deleteDialogTitle() = Text("删除书籍")

@Composable
private fun deleteDialogText() = Text("选中的书会从书架移除，书籍文件与阅读进度一并删除。")

/**
 * The Danger color marks the confirm button as destructive.
 */
@Composable
private fun deleteConfirmLabel() = Text("删除", color = Danger)
