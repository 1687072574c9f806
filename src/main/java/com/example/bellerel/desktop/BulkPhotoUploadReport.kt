/*
 * Holds a bulk photo upload's counts, with completedAt defaulting to construction time in
 * milliseconds.
 */
package com.example.bellerel.desktop

data class BulkPhotoUploadReport(
    val total: Int,
    val success: Int,
    val failed: Int,
    val noFaceDetected: Int = 0,
    val completedAt: Long = System.currentTimeMillis()
)
