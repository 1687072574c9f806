/*
 * Lists the admit card layouts the user can choose from. Each layout carries a display name, a
 * tagline, a description and a swatch colour for showing it, plus how many cards one A4 page
 * holds.
 */
package com.example.bellerel.desktop

import androidx.compose.ui.graphics.Color

/**
 * Selectable admit-card layouts.
 */
enum class AdmitCardStyle(
    val displayName: String,
    val tagline: String,
    val description: String,
    val swatch: Color,
    /** How many admit cards fit on one A4 print page. */
    val cardsPerPage: Int = 1,
) {
    CLASSIC_NAVY(
        "Classic Navy", "Traditional hall ticket",
        "Navy banner, photo right, dual timetable", Color(0xFF0B1F4A),
    ),
    EXAM_HALL(
        "Exam Hall", "Boarding-pass stub",
        "Left ticket stub with giant roll number", Color(0xFF121224),
    ),
    MAROON_ACADEMIC(
        "Maroon Academic", "Formal double border",
        "Certificate frame with academic grid", Color(0xFF6B1D2A),
    ),
    MODERN_TEAL(
        "Modern Teal", "Clean ERP look",
        "Accent bar, modern info rows", Color(0xFF0F766E),
    ),
    BOARD_CERTIFICATE(
        "Board Certificate", "Centered ceremonial",
        "Ornamented centered photo layout", Color(0xFF7C3F12),
    ),
    FOREST_GREEN(
        "Forest Green", "Form-field boxes",
        "Green banners with boxed student fields", Color(0xFF14532D),
    ),
    ROYAL_GOLD(
        "Royal Gold", "Roll-number banner",
        "Navy header, gold rules, oversized roll", Color(0xFF1E3A5F),
    ),
    /**
     * Only this style overrides cardsPerPage, setting it to 2; every other style keeps the default
     * of 1.
     */
    SLATE_COMPACT(
        "Slate Compact", "2 hall tickets / A4",
        "Compact bulk-print layout", Color(0xFF334155), cardsPerPage = 2,
    ),
}
