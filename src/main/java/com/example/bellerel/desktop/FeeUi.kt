/*
 * Holds the shared fee-screen colours, with a text colour and a lighter background for each
 * status, plus an amount formatter.
 */
package com.example.bellerel.desktop

import androidx.compose.ui.graphics.Color

object FeeUi {
    val PageBg = Color(0xFFF4F6FB)
    val CardStroke = Color(0xFFE6EAF2)
    val TextPrimary = Color(0xFF1B2430)
    val TextSecondary = Color(0xFF5F6B7A)
    val Set = Color(0xFF1A73E8)
    val SetBg = Color(0xFFE8F1FD)
    val Paid = Color(0xFF137333)
    val PaidBg = Color(0xFFE6F4EA)
    val Pending = Color(0xFFB06000)
    val PendingBg = Color(0xFFFEF7E0)
    val Overdue = Color(0xFFC5221F)
    val OverdueBg = Color(0xFFFCE8E6)

    /**
     * Negative amounts show as Rs 0, and decimals are rounded away, so 1234.6 gives Rs 1235.
     */
    fun rs(value: Double): String = "Rs ${"%.0f".format(value.coerceAtLeast(0.0))}"
}
