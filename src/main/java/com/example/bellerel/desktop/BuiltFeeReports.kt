package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.FeeCollectionRow
import com.example.eschoolrpg.shared.FeeReportRow

/**
 * File-private, so only code in this file can build or read it.
 */
private data class BuiltFeeReports(
    val pending: List<FeeReportRow>,
    val overdue: List<FeeReportRow>,
    val collection: List<FeeCollectionRow>,
    val classSummary: List<ClassFeeSummary>
)
