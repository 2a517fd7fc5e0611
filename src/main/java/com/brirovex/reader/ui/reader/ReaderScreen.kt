/*
 * Shows a book chapter in one of two modes, using the reader state and settings collected from the
 * view model. While loading or on error it shows a spinner or a message instead. In paged mode it
 * measures the chapter text at the usable width, cuts the layout into pages by height, and drives
 * a HorizontalPager from the saved character offset. Scroll mode maps that offset onto the scroll
 * range and reports progress in coarse buckets. Both modes hand positions back as character
 * offsets, and taps in either mode toggle the same top and bottom menus, which the back button
 * closes first.
 */
package com.brirovex.reader.ui.reader

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brirovex.reader.data.prefs.PageMode
import com.brirovex.reader.data.prefs.ReaderSettings
import com.brirovex.reader.ui.components.FlowButton
import com.brirovex.reader.ui.theme.BrirovexColors
import com.brirovex.reader.ui.theme.LocalBrirovexColors
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex

@Composable
fun ReaderScreen(
    viewModel: ReaderViewModel,
    onBack: () -> Unit,
    onPageAction: () -> Unit = {},
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val c = LocalBrirovexColors.current
    // This is a plain remember, not rememberSaveable, so the menu starts closed again whenever the
    // activity is recreated.
    val menuVisible = remember { mutableStateOf(false) }
    // Software dimming layered over the paper; 0 when following the system brightness.
    val dim = if (settings.followSystemBrightness) 0f else settings.screenDim
    val view = LocalView.current
    // Keyed on the setting, so a change disposes the old effect and then reapplies the flag.
    // onDispose also clears it when the screen leaves composition, so the flag never outlives the
    // reader.
    DisposableEffect(settings.keepScreenOn) {
        view.keepScreenOn = settings.keepScreenOn
        onDispose { view.keepScreenOn = false }
    }

    BackHandler {
        // While the menu is open, back only closes it; the next back press calls onBack.
        if (menuVisible.value) menuVisible.value = false else onBack()
    }

    Box(modifier = Modifier.fillMaxSize().background(c.pageBackground)) {
        // Branch order matters: loading wins over an error, and an error wins over either reading
        // mode.
        if (state.isLoading) {
            LoadingView(c)
        } else if (state.error != null) {
            // state is a delegated property, so the compiler cannot smart-cast the null check
            // above; the elvis only satisfies the type.
            ErrorView(state.error ?: "", c, onBack)
        } else if (settings.pageMode == PageMode.SCROLL) {
            ScrollChapter(
                state = state,
                settings = settings,
                colors = c,
                onProgress = viewModel::onPageChanged,
                onPrevChapter = viewModel::prevChapter,
                onNextChapter = viewModel::nextChapter,
                onToggleMenu = { menuVisible.value = !menuVisible.value },
            )
        } else {
            PagedChapter(
                state = state,
                settings = settings,
                colors = c,
                onPageChanged = viewModel::onPageChanged,
                onPrevChapter = viewModel::prevChapter,
                onNextChapter = viewModel::nextChapter,
                onToggleMenu = { menuVisible.value = !menuVisible.value },
            )
        }

        // Dimming sits just under the controls so the menu stays legible.
        if (dim > 0.001f) {
            // For example, a screenDim of 0.3 draws black at 30% alpha over the page; the 0.001
            // threshold skips layers too faint to see. It comes after the content and before both
            // menus, so it draws above the text and below the controls.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = dim)),
            )
        }

        AnimatedVisibility(
            visible = menuVisible.value,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn() + slideInVertically { it },
            exit = fadeOut() + slideOutVertically { it },
        ) {
            // The menu gets State holders rather than the values read above, so it reads current
            // values itself. It also gets menuVisible as a MutableState, which lets it change the
            // menu's visibility.
            ReaderBottomMenuContent(
                viewModel,
                viewModel.state.collectAsStateWithLifecycle(),
                viewModel.settings.collectAsStateWithLifecycle(),
                menuVisible,
                onPageAction,
            )
        }
        AnimatedVisibility(
            visible = menuVisible.value,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn() + slideInVertically { -it },
            exit = fadeOut() + slideOutVertically { -it },
        ) {
            // The negative offsets make this bar slide in from above the top edge, mirroring the
            // bottom menu.
            ReaderTopBar(
                bookTitle = state.bookTitle,
                chapterTitle = state.chapterTitle,
                onBack = onBack,
            )
        }
    }
}

@Composable
private fun PagedChapter(
    state: ReaderState,
    settings: ReaderSettings,
    colors: BrirovexColors,
    onPageChanged: (charOffset: Int) -> Unit,
    onPrevChapter: () -> Unit,
    onNextChapter: () -> Unit,
    onToggleMenu: () -> Unit,
) {
    val density = LocalDensity.current
    // The constraints here are what is left after the system bar insets and the 6dp top padding.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(top = 6.dp),
    ) {
        val hPadPx = with(density) { settings.horizontalPadding.dp.toPx() }
        // For example, at density 3 with 20dp padding per side, hPadPx is 60 and a 1080px width
        // leaves 960px for text; the result never drops below 160px.
        val contentWidthPx = (constraints.maxWidth - hPadPx * 2).toInt().coerceAtLeast(160)
        val footerPx = with(density) { 58.dp.toPx() }
        // The 58dp footer is kept free below the text. At density 3 that is 174px, so a 2400px box
        // leaves 2226px for each page's lines.
        val contentHeightPx = (constraints.maxHeight - footerPx).toInt().coerceAtLeast(160)

        val style = readerTextStyle(settings, colors)
        val measurer = rememberTextMeasurer(cacheSize = 2)
        // Keeps only one chapter-sized layout in flight on this measurer.
        val measureLock = remember(measurer) { Mutex() }

        // The slot resets to null whenever text, width or style changes, which brings back the
        // spinner until the new measurement lands. Height is not a key, because it only changes
        // how the finished layout is split into pages.
        val layout = remember(state.text, contentWidthPx, style) { mutableStateOf<TextLayoutResult?>(null) }
        LaunchedEffect(state.text, contentWidthPx, style) {
            // When a key changes, the running measurement is cancelled before the new one starts.
            layout.value = measurePagedChapter(measureLock, measurer, state, style, contentWidthPx)
        }
        val result = layout.value ?: run {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colors.accent, strokeWidth = 2.dp)
            }
            // Leaves the lambda after emitting the spinner, so the pager is never composed without
            // a layout.
            return@BoxWithConstraints
        }
        // Each page is a run of whole lines of the layout, with the character range they hold.
        val pages = remember(result, contentHeightPx) { splitPages(result, contentHeightPx) }

        val scope = rememberCoroutineScope()
        // Changing any of these keys throws away the pager state, so the start page is recomputed
        // from the saved offset. Without it, rememberPagerState would keep an old page index after
        // a font change alters the page count.
        key(state.text, pages.size, contentHeightPx, contentWidthPx, settings.pageMode) {
            val initialPage = pageIndexOf(pages, state.charOffset)
            val pager = rememberPagerState(initialPage = initialPage) { pages.size }

            // Report the start offset of each page the pager moves to.
            LaunchedEffect(state.text) { trackPagedChapterPage(pager, pages, onPageChanged) }
            val page = PagedChapterPage(
                pages, settings, pager, density, scope, onPrevChapter, onNextChapter, onToggleMenu,
                state, colors, result,
            )

            // beyondViewportPageCount = 1 composes one neighbouring page on each side, so a swipe
            // reveals a page that is already laid out.
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
                beyondViewportPageCount = 1,
            ) { index ->
                with(page) { Page(index) }
            }
        }
    }
}

@Composable
private fun ScrollChapter(
    state: ReaderState,
    settings: ReaderSettings,
    colors: BrirovexColors,
    onProgress: (charOffset: Int) -> Unit,
    onPrevChapter: () -> Unit,
    onNextChapter: () -> Unit,
    onToggleMenu: () -> Unit,
) {
    val scrollState = rememberScrollState()
    // Report progress only when it crosses a coarse bucket (~0.5%) rather than on
    // every pixel of scrolling.
    val bucket by remember { derivedStateOf { if (scrollState.maxValue > 0) scrollState.value * 200 / scrollState.maxValue else 0 } }

    LaunchedEffect(state.text) {
        // A chapter opens at its saved offset, mapped onto the scroll range the way the buckets
        // below map back (offset 0 is the top). The range is known once the column is measured;
        // until then maxValue is Int.MAX_VALUE. An empty chapter reports no progress at all.
        val max = snapshotFlow { scrollState.maxValue }.first { it < Int.MAX_VALUE }
        // For example, max 6000, offset 2500 and length 10000 give 6000 * 2500 / 10000 = 1500. The
        // Long product avoids Int overflow on long chapters, and coerceAtLeast(1) avoids dividing
        // by zero when the text is empty.
        scrollState.scrollTo((max.toLong() * state.charOffset / state.text.length.coerceAtLeast(1)).toInt())
        if (state.text.isEmpty()) return@LaunchedEffect
        // The bucket it opens on is the saved position itself, so only later ones are reported.
        snapshotFlow { bucket }.distinctUntilChanged().drop(1).collect {
            // Maps the bucket back to an offset: bucket 50 is 0.25, which is offset 2500 in a
            // 10000-character chapter.
            val frac = it / 200f
            val offset = (state.text.length * frac).toInt()
            onProgress(offset)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .pointerInput(Unit) { detectTapGestures(onTap = { onToggleMenu() }) }
            .verticalScroll(scrollState)
            .padding(horizontal = settings.horizontalPadding.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.height(18.dp))
        Text(
            text = state.chapterTitle,
            color = colors.textSecondary.copy(alpha = 0.8f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(modifier = Modifier.height(14.dp))
        Text(text = state.text, style = readerTextStyle(settings, colors))
        Spacer(modifier = Modifier.height(20.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The first chapter gets a 1dp spacer in place of the button, so that SpaceBetween
            // still pushes the next button to the right edge.
            if (state.chapterIndex > 0) {
                TextButton(onClick = onPrevChapter) {
                    Text("上一章", color = colors.accent, fontSize = 15.sp)
                }
            } else {
                Spacer(modifier = Modifier.width(1.dp))
            }
            // The last chapter shows no next button, and the row is left with only the start-side
            // item.
            if (state.chapterIndex < state.chapters.lastIndex) {
                TextButton(onClick = onNextChapter) {
                    Text("下一章", color = colors.accent, fontSize = 15.sp)
                }
            }
        }
        Spacer(modifier = Modifier.height(100.dp))
    }
}

@Composable
private fun LoadingView(colors: BrirovexColors) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = colors.accent, strokeWidth = 2.dp)
    }
}

@Composable
private fun ErrorView(message: String, colors: BrirovexColors, onBack: () -> Unit) {
    // Shows a fixed heading, the message from the reader state, and a button that calls onBack.
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("无法打开这本书", color = colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(10.dp))
        Text(message, color = colors.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(24.dp))
        FlowButton("返回书架", onBack)
    }
}

/**
 * Shared by both modes, so paged measuring and scroll text use identical metrics. Line height is
 * the font size times the multiplier: 18sp × 1.6 = 28.8sp. TextStyle compares by value, so a
 * rebuilt style with unchanged settings does not trip the paged layout keys.
 */
fun readerTextStyle(settings: ReaderSettings, colors: BrirovexColors): TextStyle =
    TextStyle(
        color = colors.textPrimary,
        fontSize = settings.fontSize.sp,
        lineHeight = (settings.fontSize * settings.lineHeightMultiplier).sp,
        fontFamily = if (settings.useSerif) FontFamily.Serif else FontFamily.Default,
    )
