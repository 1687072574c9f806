/*
 * Holds one serializable attendance record, filling in status, method and a construction-time
 * timestamp when they are omitted.
 */
package com.example.bellerel.desktop

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceData(
    val n: String?,
    val s: String? = "Present",
    val m: String? = "Desktop Face",
    val t: Long? = System.currentTimeMillis()
)
