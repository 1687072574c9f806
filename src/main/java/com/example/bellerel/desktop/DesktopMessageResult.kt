package com.example.bellerel.desktop

/**
 * successfulSrNos and failedSrNos default to empty lists when callers omit them.
 */
data class DesktopMessageResult(
    val successCount: Int,
    val failCount: Int,
    val nonWhatsappCount: Int,
    val failedNumbers: List<String>,
    val nonWhatsappNumbers: List<String>,
    val successfulSrNos: List<String> = emptyList(),
    val failedSrNos: List<String> = emptyList()
)
