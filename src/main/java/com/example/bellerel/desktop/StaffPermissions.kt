/*
 * Holds eleven boolean flags that kotlinx.serialization can encode and decode; each defaults to
 * false, so a field absent from decoded input comes out false.
 */
package com.example.bellerel.desktop

import kotlinx.serialization.Serializable

@Serializable
data class StaffPermissions(
    val view_student: Boolean = false,
    val edit_delete_student: Boolean = false,
    val add_student: Boolean = false,
    val mark_attendance: Boolean = false,
    val exam_schedule: Boolean = false,
    val upload_result: Boolean = false,
    val view_news_feed: Boolean = false,
    val view_attendance_report: Boolean = false,
    val send_absent_student_message: Boolean = false,
    val bulk_message: Boolean = false,
    val bulk_photo: Boolean = false
)
