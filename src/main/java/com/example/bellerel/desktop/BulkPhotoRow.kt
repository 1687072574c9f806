/*
 * Pairs a photo file with a student and its srNo, starting at status "Ready" and progress 0.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import java.io.File

data class BulkPhotoRow(val file: File, val srNo: String, val student: Student, val status: String = "Ready", val progress: Int = 0)
