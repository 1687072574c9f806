package com.example.bellerel.desktop

/**
 * What the Add Payment dialog hands back; every monetary amount is held as a Double.
 */
internal data class AddPaymentDraft(
    val installmentName: String,
    val totalAmount: Double,
    val paidAmount: Double,
    val dueDate: String,
    val paymentMode: String,
    val notes: String,
    val concessionAmount: Double,
    val fineAmount: Double
)
