package com.example.eschoolrpg.shared

import kotlinx.serialization.Serializable

/**
 * A staff member's monthly earnings and deductions.
 */
@Serializable
data class StaffSalaryStructure(
    val staffId: String = "",
    val schoolId: String = "",
    val basic: Double = 0.0,
    val hra: Double = 0.0,
    val transport: Double = 0.0,
    val otherAllowance: Double = 0.0,
    val pf: Double = 0.0,
    val esi: Double = 0.0,
    val tax: Double = 0.0,
    val otherDeduction: Double = 0.0,
    val effectiveFrom: String = "",
    val notes: String = "",
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
)
