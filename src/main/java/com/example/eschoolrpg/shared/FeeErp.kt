package com.example.eschoolrpg.shared

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale

/**
 * The fee figures shared by the receipt, the fee cards and the reports.
 */
object FeeErp {
    private val dueDatePatterns = listOf("d-M-uuuu", "d/M/uuuu", "uuuu-M-d")

    /** A receipt number from the payment time, e.g. "RCPT-20260916-103005". */
    fun generateReceiptNo(millis: Long): String =
        "RCPT-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(millis))

    /**
     * When the payment was made: its paymentDate, else when the record was created (an edit does
     * not move it), else its last update.
     */
    fun paymentMillis(fee: FeeRecord): Long = when {
        fee.paymentDate > 0L -> fee.paymentDate
        fee.createdAt > 0L -> fee.createdAt
        else -> fee.updatedAt
    }

    /** What is left of the installment: total plus fine, less concession and paid, never below 0. */
    fun pendingOf(fee: FeeRecord): Double =
        (fee.totalAmount + fee.fineAmount - fee.concessionAmount - fee.paidAmount).coerceAtLeast(0.0)

    fun formatDate(millis: Long): String = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date(millis))

    /**
     * Days past the due date (dd-MM-yyyy, d/M/yyyy or yyyy-MM-dd); 0 when not yet due, blank or
     * unreadable.
     */
    fun overdueDays(dueDate: String): Int {
        val text = dueDate.trim()
        if (text.isEmpty()) return 0
        val due = dueDatePatterns.firstNotNullOfOrNull { pattern ->
            runCatching {
                LocalDate.parse(text, DateTimeFormatter.ofPattern(pattern, Locale.US).withResolverStyle(ResolverStyle.STRICT))
            }.getOrNull()
        } ?: return 0
        return ChronoUnit.DAYS.between(due, LocalDate.now()).coerceAtLeast(0L).toInt()
    }
}
