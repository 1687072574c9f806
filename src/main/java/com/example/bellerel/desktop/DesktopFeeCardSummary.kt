/*
 * Immutable fee-card snapshot: display-ready text lines plus raw totals, paid, pending and
 * overdue-day counts that default to zero.
 */
package com.example.bellerel.desktop

data class DesktopFeeCardSummary(
    val setFeesLine: String,
    val paidHistoryLine: String,
    val pendingLine: String,
    val hasOverdue: Boolean,
    val overdueInstallmentsLine: String,
    val setTotal: Double = 0.0,
    val paid: Double = 0.0,
    val pending: Double = 0.0,
    val overdueDays: Int = 0
)
