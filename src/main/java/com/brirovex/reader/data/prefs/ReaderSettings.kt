package com.brirovex.reader.data.prefs

/** 閲覧設定 (テーマ・フォントサイズ・行間・余白・ページモード・輝度)。 */
data class ReaderSettings(
    val theme: ReaderTheme = ReaderTheme.LIGHT,
    val fontSize: Int = 19,                  // (12〜30)
    val lineHeightMultiplier: Float = 1.8f,  // 行間倍率 (1.2〜2.6)
    val horizontalPadding: Int = 22,
    val pageMode: PageMode = PageMode.COVER, // 既定はカバー
    val followSystemBrightness: Boolean = true,
    val screenDim: Float = 0f,               // 画面減光
    val keepScreenOn: Boolean = true,        // 画面常灯
    val useSerif: Boolean = false,           // 明朝体
    val txtEncoding: TxtEncoding = TxtEncoding.AUTO,
)
