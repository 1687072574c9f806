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
    val failedSrNos: List<String> = emptyList(),
    /** Why the batch stopped early, e.g. a template is required; null when every number was tried. */
    val errorMessage: String? = null
)
