package com.example.bellerel.desktop

/**
 * One class and section in the class-wise tab of the Fees Reports screen.
 */
internal data class ClassFeeSummary(
    val className: String,
    val section: String,
    val studentCount: Int,
    val defaulterCount: Int,
    val setTotal: Double,
    val paid: Double,
    val pending: Double
)
