package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.eschoolrpg.shared.Student
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import org.opencv.core.Rect

/** A mark's body with all of {n, s, m, t}: the defaults of AttendanceData are the face mark's values. */
private val markJson = Json(jsonConfig) { encodeDefaults = true }

/**
 * Marks the student present by face: {n, s: "Present", m: "Desktop Face", t} under the SR No. in
 * today's day node ({session}/attendance/{yyyy}/{MM}/{dd-MM-yyyy}, the node syncByFace reads),
 * mirrored for the parent app. A failed write throws.
 */
suspend fun markAtt(schoolId: String, student: Student, token: String, role: UserRole?) {
    val srNo = student.srNo?.takeIf { it.isNotBlank() } ?: error("Student has no SR No.")
    val now = Date()
    val date = SimpleDateFormat("dd-MM-yyyy").format(now)
    val year = SimpleDateFormat("yyyy").format(now)
    val month = SimpleDateFormat("MM").format(now)
    httpClient.put("$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/attendance/$year/$month/$date/$srNo.json?auth=$token") {
        contentType(ContentType.Application.Json)
        setBody(markJson.encodeToJsonElement(AttendanceData(n = student.studentName ?: "")))
    }
    DesktopParentViewHelper.writeAttendanceByStudent(
        schoolId, token, listOf(student), mapOf(srNo to true), date, year, month, method = "Desktop Face"
    )
}

/**
 * Marks the staff member present by face under their id in today's staff register
 * ({schoolId}/staff_attendance/{dd-MM-yyyy}, where the Staff Register keeps marks of other methods).
 * A failed write throws.
 */
suspend fun markStaffAtt(schoolId: String, staff: Staff, authToken: String, userRole: UserRole?) {
    val id = staff.id?.takeIf { it.isNotBlank() } ?: error("Staff member has no id.")
    val date = SimpleDateFormat("dd-MM-yyyy").format(Date())
    httpClient.put("$FIREBASE_BASE_URL/$schoolId/staff_attendance/$date/$id.json?auth=$authToken") {
        contentType(ContentType.Application.Json)
        setBody(markJson.encodeToJsonElement(AttendanceData(n = staff.name ?: "")))
    }
}

/**
 * A student recognised by the camera (called on Main): listed at the top of the history, marked
 * once a day (the SR No. stays in attended; a failed mark takes it out again so a later scan
 * retries), otherwise only announced; the name label returns to "Scanning..." after 2.5 s.
 */
internal suspend fun addAttendance(
    student: Student,
    similarity: Double,
    faceRectSnapshot: Rect?,
    history: SnapshotStateList<RecognitionHistory>,
    recName: MutableState<String>,
    attended: SnapshotStateList<String>,
    schoolId: String,
    authToken: String,
    userRole: UserRole,
    isVoiceEnabled: MutableState<Boolean>
) {
    val name = student.studentName ?: "Unknown"
    val sr = student.srNo ?: ""
    recordHistory(recName, name, history, SimpleDateFormat("hh:mm:ss a").format(Date()))
    if (attended.checkShouldMark(sr)) {
        try {
            withContext(Dispatchers.IO) { markRecognized(name, schoolId, student, authToken, userRole, isVoiceEnabled) }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            removeAttendedOnMain(attended, sr)
        }
    } else {
        withContext(Dispatchers.IO) { speakIfEnabled(name, isVoiceEnabled) }
    }
    showScanningAfterDelay(recName)
}
