/*
 * Immutable staff activity entry; email and uid may be null, details are string pairs.
 */
package com.example.bellerel.desktop

data class DesktopStaffActivityLog(
    val id: String,
    val heading: String,
    val staffEmail: String?,
    val staffUid: String?,
    val data: Map<String, String>,
    val timestamp: Long,
    val expiryTimestamp: Long
)
