package com.example.bellerel.desktop

/**
 * Private to this file, so no code outside ExamChip.kt can use it.
 */
private enum class ExamChip {
    UPCOMING,
    TODAY,
    DONE,
    NONE,
}
