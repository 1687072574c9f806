/*
 * Immutable pair of a theme name and its color hex string.
 */
package com.example.bellerel.desktop

data class ThemeOption(val name: String, val colorHex: String)
