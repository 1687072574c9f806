package com.example.eschoolrpg.shared

import kotlinx.serialization.Serializable

/**
 * One payment in the fee collection report.
 */
@Serializable
data class FeeCollectionRow(
    val srNo: String = "",
    val studentName: String = "",
    val className: String = "",
    val section: String = "",
    val installmentName: String = "",
    val amount: Double = 0.0,
    val receiptNo: String = "",
    val paymentMode: String = "",
    val paymentDate: Long = 0L
)
