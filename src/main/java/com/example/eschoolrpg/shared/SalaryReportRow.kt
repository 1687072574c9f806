package com.example.eschoolrpg.shared

import kotlinx.serialization.Serializable

/**
 * One staff member's line in the salary reports for a month.
 */
@Serializable
data class SalaryReportRow(
    val staffId: String = "",
    val staffName: String = "",
    val designation: String = "",
    val mobile: String = "",
    val month: String = "",
    val gross: Double = 0.0,
    val deduct: Double = 0.0,
    val net: Double = 0.0,
    val paid: Double = 0.0,
    val pending: Double = 0.0,
    val status: String = "",
    val receiptNo: String = "",
    val paymentMode: String = ""
)
