package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.FeeCollectionRow
import com.example.eschoolrpg.shared.FeeReportRow

/**
 * Built by buildFeeReports and read by the Fees Reports screen.
 */
internal data class BuiltFeeReports(
    val pending: List<FeeReportRow>,
    val overdue: List<FeeReportRow>,
    val collection: List<FeeCollectionRow>,
    val classSummary: List<ClassFeeSummary>
)
