/*
 * Maps each ID card template's display name to its layout orientation, description, and two theme
 * colors. Every lookup takes the name string, not an enum. So callers can pass any name from ALL
 * straight through, and any unknown name gets the Classic Navy values from each else branch.
 */
package com.example.bellerel.desktop

import androidx.compose.ui.graphics.Color

object IdCardTemplates {
    const val CLASSIC_NAVY = "Classic Navy"
    const val MODERN_TEAL = "Modern Teal"
    const val MAROON_ACADEMIC = "Maroon Academic"
    const val FOREST_CREST = "Forest Crest"
    const val ROYAL_SPLIT = "Royal Split"
    const val SLATE_EMBER = "Slate Ember"
    const val INDIGO_GOLD = "Indigo Gold"
    const val SCHOLAR_BURGUNDY = "Scholar Burgundy"
    const val HORIZON_TEAL = "Horizon Teal"
    const val MIDNIGHT_GOLD = "Midnight Gold"

    /**
     * The order here is the order callers get when they list templates; each entry must match a
     * const above for the lookups to hit.
     */
    val ALL = listOf(
        CLASSIC_NAVY,
        MODERN_TEAL,
        MAROON_ACADEMIC,
        FOREST_CREST,
        ROYAL_SPLIT,
        SLATE_EMBER,
        INDIGO_GOLD,
        SCHOLAR_BURGUNDY,
        HORIZON_TEAL,
        MIDNIGHT_GOLD
    )

    /**
     * Only these four names are landscape; every other string, including unknown ones, counts as
     * portrait. The set is rebuilt on each call.
     */
    fun isLandscape(name: String): Boolean =
        name in setOf(MODERN_TEAL, ROYAL_SPLIT, INDIGO_GOLD, HORIZON_TEAL)

    /**
     * CLASSIC_NAVY has no branch of its own and relies on the else text, as does any unrecognised
     * name.
     */
    fun description(name: String): String = when (name) {
        MODERN_TEAL -> "Landscape photo panel · teal sidebar"
        MAROON_ACADEMIC -> "Portrait academic header · session footer"
        FOREST_CREST -> "Portrait crest header · open footer"
        ROYAL_SPLIT -> "Landscape 3-column school | photo | details"
        SLATE_EMBER -> "Portrait slate header · orange emergency bar"
        INDIGO_GOLD -> "Landscape indigo panel · gold address strip"
        SCHOLAR_BURGUNDY -> "Portrait photo beside details"
        HORIZON_TEAL -> "Landscape teal rail · roll highlight"
        MIDNIGHT_GOLD -> "Portrait midnight header · gold band"
        else -> "Portrait navy header and footer · classic school ID"
    }

    /**
     * The main theme color for a template, with the else branch covering CLASSIC_NAVY.
     */
    fun primaryUi(name: String): Color = when (name) {
        MODERN_TEAL -> Color(0xFF006064)
        MAROON_ACADEMIC -> Color(0xFF660033)
        FOREST_CREST -> Color(0xFF1C5231)
        ROYAL_SPLIT -> Color(0xFF7A1648)
        SLATE_EMBER -> Color(0xFF263238)
        INDIGO_GOLD -> Color(0xFF0D47A1)
        SCHOLAR_BURGUNDY -> Color(0xFF6D1B3C)
        HORIZON_TEAL -> Color(0xFF00796B)
        MIDNIGHT_GOLD -> Color(0xFF0D1B2A)
        else -> Color(0xFF003366)
    }

    /**
     * Several templates share an accent color here, so the accent alone does not identify a
     * template.
     */
    fun accentUi(name: String): Color = when (name) {
        MODERN_TEAL, INDIGO_GOLD -> Color(0xFFC9A227)
        MAROON_ACADEMIC, ROYAL_SPLIT, SCHOLAR_BURGUNDY -> Color(0xFFF8BBD0)
        FOREST_CREST -> Color(0xFFA5D6A7)
        SLATE_EMBER -> Color(0xFFE64A19)
        MIDNIGHT_GOLD -> Color(0xFFC9A227)
        HORIZON_TEAL -> Color(0xFF26A69A)
        else -> Color(0xFF003366)
    }
}
