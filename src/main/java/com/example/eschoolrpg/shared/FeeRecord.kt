package com.example.eschoolrpg.shared

import kotlinx.serialization.Serializable

/**
 * One fee installment of a student, with what was paid against it.
 */
@Serializable
data class FeeRecord(
    val feeId: String = "",
    val schoolId: String = "",
    val srNo: String = "",
    val className: String = "",
    val section: String = "",
    val installmentName: String = "",
    val totalAmount: Double = 0.0,
    val paidAmount: Double = 0.0,
    val dueDate: String = "",
    val paymentMode: String = "",
    val notes: String = "",
    val receiptNo: String = "",
    val concessionAmount: Double = 0.0,
    val fineAmount: Double = 0.0,
    val paymentDate: Long = 0L,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
)
