package com.example.bellerel.desktop

/**
 * Private top-level, so usable only within this file.
 */
private data class ClassFeeSummary(
    val className: String,
    val section: String,
    val studentCount: Int,
    val defaulterCount: Int,
    val setTotal: Double,
    val paid: Double,
    val pending: Double
)
