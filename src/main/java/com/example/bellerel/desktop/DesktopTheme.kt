package com.example.bellerel.desktop

import androidx.compose.ui.graphics.Color

const val DEFAULT_THEME_HEX = "#1565C0"

/** The saved theme colour as "#RRGGBB", or the default. */
fun loadDesktopTheme(): String = desktopConfig.getProperty("theme.color") ?: DEFAULT_THEME_HEX

/** "#RRGGBB" or "#AARRGGBB"; anything else gives the default colour. */
fun parseThemeColor(hex: String): Color {
    val digits = hex.trim().removePrefix("#")
    val argb = when (digits.length) {
        6 -> digits.toLongOrNull(16)?.or(0xFF000000L)
        8 -> digits.toLongOrNull(16)
        else -> null
    } ?: return Color(0xFF1565C0)
    return Color(argb.toInt())
}

/** Saves the theme colour, which loadDesktopTheme then gives at every start. */
fun saveDesktopTheme(hex: String) {
    desktopConfig.setProperty("theme.color", hex)
}
