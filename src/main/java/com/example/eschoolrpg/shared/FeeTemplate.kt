package com.example.eschoolrpg.shared

import kotlinx.serialization.Serializable

/**
 * A fee set for a class and section, from which students' installments are built.
 */
@Serializable
data class FeeTemplate(
    val templateId: String = "",
    val schoolId: String = "",
    val className: String = "",
    val section: String = "",
    val feeName: String = "",
    val amount: Double = 0.0,
    val dueDate: String = "",
    val paymentMode: String = "",
    val notes: String = "",
    val category: String = "Tuition",
    val lateFinePerDay: Double = 0.0,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
)
