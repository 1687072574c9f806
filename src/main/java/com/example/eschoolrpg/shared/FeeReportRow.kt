package com.example.eschoolrpg.shared

import kotlinx.serialization.Serializable

/**
 * One student's line in the pending and overdue fee reports.
 */
@Serializable
data class FeeReportRow(
    val srNo: String = "",
    val studentName: String = "",
    val fatherName: String = "",
    val mobile: String = "",
    val className: String = "",
    val section: String = "",
    val setTotal: Double = 0.0,
    val paid: Double = 0.0,
    val pending: Double = 0.0,
    val overdueDays: Int = 0
)
