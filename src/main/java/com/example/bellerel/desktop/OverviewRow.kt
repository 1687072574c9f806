/*
 * Immutable row for one class and section: a total count and five text labels.
 */
package com.example.bellerel.desktop

internal data class OverviewRow(
    val className: String,
    val section: String,
    val total: Int,
    val presentLabel: String,
    val faceLabel: String,
    val absentLabel: String,
    val messageSuccessLabel: String
)
