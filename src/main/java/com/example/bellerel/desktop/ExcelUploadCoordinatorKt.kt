@file:JvmName("ExcelUploadCoordinatorKt")

package com.example.bellerel.desktop

fun formatExcelUploadStatus(raw: String): String {
    if (raw.isBlank()) return ""
    return when {
        raw.startsWith("Uploading students") -> raw
        // For example, "Uploading 3/10" becomes "Uploading students 3/10".
        raw.startsWith("Uploading ") -> "Uploading students ${raw.removePrefix("Uploading ")}"
        else -> raw
    }
}
