package com.example.bellerel.desktop

/**
 * Visible only within this file; every monetary amount is held as a Double.
 */
private data class AddPaymentDraft(
    val installmentName: String,
    val totalAmount: Double,
    val paidAmount: Double,
    val dueDate: String,
    val paymentMode: String,
    val notes: String,
    val concessionAmount: Double,
    val fineAmount: Double
)
