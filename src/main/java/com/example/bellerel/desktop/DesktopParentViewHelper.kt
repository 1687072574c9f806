/*
 * Pushes parent-facing student data into a Firebase Realtime Database through its REST API:
 * attendance, profile summaries, fees, main exam results and exam schedules. Each method checks
 * its required ids, builds a JSON body with kotlinx.serialization, and sends it with the shared
 * httpClient, passing authToken as the auth query parameter. Batch writers send one PATCH whose
 * keys are slash-separated child paths, so many students are updated in one request without
 * touching sibling nodes. Single-node writers use PUT, which replaces that node. Exceptions are
 * caught by runCatching, and the isSuccess result is computed but never returned to callers.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.net.URLEncoder
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Writes attendance_by_student at school session base + `parent_view` data for Parent app on desktop.
 */
internal object DesktopParentViewHelper {

    /**
     * Records one attendance mark per student under the key srNo/year/month/date, each holding s
     * (status), m (method) and t (write time). All entries share one timestamp. For example, srNo
     * "12" with year Y, month M and day D is written at 12/Y/M/D.
     */
    suspend fun writeAttendanceByStudent(
        schoolId: String,
        authToken: String,
        students: List<Student>,
        attMap: Map<String, Boolean>,
        date: String,
        year: String,
        month: String,
        method: String = "Register"
    ) {
        if (schoolId.isBlank() || authToken.isBlank()) return
        val now = System.currentTimeMillis()
        val updates = buildJsonObject {
            for (s in students) {
                val srNo = s.srNo ?: continue
                // A student with no entry in attMap is written as Present, so callers only need to
                // list students who are absent or explicitly present.
                val isPresent = attMap[srNo] ?: true
                val status = if (isPresent) "Present" else "Absent"
                putJsonObject("$srNo/$year/$month/$date") {
                    put("s", status)
                    put("m", method)
                    put("t", now)
                }
            }
        }
        // If every student lacks an srNo, the body is empty and no request is sent.
        if (updates.isEmpty()) return
        // Attendance goes under the session base path from schoolSessionBasePath. The parent_view
        // writers below use the bare schoolId instead.
        val url = "${FIREBASE_BASE_URL}/${schoolSessionBasePath(schoolId)}/attendance_by_student.json?auth=$authToken"
        runCatching {
            httpClient.patch(url) {
                contentType(ContentType.Application.Json)
                setBody(updates)
            }.status.isSuccess()
        }
    }

    /**
     * Replaces parent_view/{srNo}/summary for one student with a PUT. Null name, class or section
     * fields are stored as empty strings. A null srNo returns before the id checks, and this srNo
     * is used untrimmed.
     */
    suspend fun writeParentViewSummary(
        schoolId: String,
        authToken: String,
        student: Student
    ) {
        val srNo = student.srNo ?: return
        if (schoolId.isBlank() || authToken.isBlank()) return
        val url = "${FIREBASE_BASE_URL}/$schoolId/parent_view/$srNo/summary.json?auth=$authToken"
        val body = buildJsonObject {
            put("studentName", student.studentName ?: "")
            put("className", student.classes ?: "")
            put("sectionName", student.section ?: "")
            put("updatedAt", System.currentTimeMillis())
        }
        runCatching {
            httpClient.put(url) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }.status.isSuccess()
        }
    }

    /**
     * Batch form of writeParentViewSummary: a single PATCH on parent_view with one srNo/summary
     * key per student, all sharing one updatedAt.
     */
    suspend fun writeParentViewSummaries(
        schoolId: String,
        authToken: String,
        students: List<Student>
    ) {
        if (schoolId.isBlank() || authToken.isBlank() || students.isEmpty()) return
        val now = System.currentTimeMillis()
        val updates = buildJsonObject {
            for (student in students) {
                // Unlike the single-student writer, srNo is trimmed here. Null or blank values are
                // skipped rather than producing a bad path.
                val srNo = student.srNo?.trim().orEmpty()
                if (srNo.isEmpty()) continue
                putJsonObject("$srNo/summary") {
                    put("studentName", student.studentName ?: "")
                    put("className", student.classes ?: "")
                    put("sectionName", student.section ?: "")
                    put("updatedAt", now)
                }
            }
        }
        if (updates.isEmpty()) return
        val url = "${FIREBASE_BASE_URL}/$schoolId/parent_view.json?auth=$authToken"
        runCatching {
            httpClient.patch(url) {
                contentType(ContentType.Application.Json)
                setBody(updates)
            }.status.isSuccess()
        }
    }

    /**
     * Stores a fee snapshot for one student. The amounts are repeated under several field names,
     * for example pending also fills dueFees, pendingFees and pendingAmount, so readers expecting
     * any of these names find a value. The currency is fixed to INR.
     */
    suspend fun writeParentViewFees(
        schoolId: String,
        authToken: String,
        srNo: String,
        setTotal: Double,
        paid: Double,
        pending: Double,
        overdueDays: Int,
        lastInstallment: String,
        dueDate: String = ""
    ) {
        if (schoolId.isBlank() || authToken.isBlank() || srNo.isBlank()) return
        val payload = buildJsonObject {
            put("setTotal", setTotal)
            put("paid", paid)
            put("pending", pending)
            put("overdueDays", overdueDays)
            put("lastInstallment", lastInstallment)
            put("dueDate", dueDate)
            put("dueFees", pending)
            put("paidFees", paid)
            put("totalFees", setTotal)
            put("pendingFees", pending)
            put("pendingAmount", pending)
            put("currency", "INR")
            put("updatedAt", System.currentTimeMillis())
        }
        // The same payload is written under both child keys.
        listOf("fees", "fees_summary").forEach { key ->
            val url = "$FIREBASE_BASE_URL/$schoolId/parent_view/$srNo/$key.json?auth=$authToken"
            // Each key gets its own PUT in its own runCatching, so a failure on fees does not stop
            // the fees_summary write. Each PUT replaces the whole node.
            runCatching {
                httpClient.put(url) {
                    contentType(ContentType.Application.Json)
                    setBody(payload)
                }.status.isSuccess()
            }
        }
    }

    /**
     * Replaces parent_view/{srNo}/latest_result with the given exam text. It is also called at the
     * end of writeMainExamResultSubject.
     */
    suspend fun writeParentViewLatestResult(
        schoolId: String,
        authToken: String,
        srNo: String,
        examType: String,
        examTitle: String,
        marksSummary: String
    ) {
        if (schoolId.isBlank() || authToken.isBlank() || srNo.isBlank()) return
        val url = "${FIREBASE_BASE_URL}/$schoolId/parent_view/$srNo/latest_result.json?auth=$authToken"
        val body = buildJsonObject {
            put("examType", examType)
            put("examTitle", examTitle)
            put("marksSummary", marksSummary)
            put("updatedAt", System.currentTimeMillis())
        }
        runCatching {
            httpClient.put(url) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }.status.isSuccess()
        }
    }

    /**
     * Saves one subject mark for a main exam, then rebuilds that exam's totals and the student's
     * latest_result. The order is: patch meta, put subject, read all subjects, put summary, put
     * latest_result.
     */
    suspend fun writeMainExamResultSubject(
        schoolId: String,
        authToken: String,
        srNo: String,
        examId: String,
        examName: String,
        className: String,
        sectionName: String,
        subjectName: String,
        obtainedMarks: String,
        maxMarks: Int
    ) {
        if (schoolId.isBlank() || authToken.isBlank() || srNo.isBlank()) return
        if (examId.isBlank() || subjectName.isBlank()) return
        // A zero or negative maxMarks falls back to 100; for example, 0 becomes 100 and -5 becomes
        // 100.
        val safeMax = if (maxMarks > 0) maxMarks else 100
        val now = System.currentTimeMillis()
        val examBase =
            "$FIREBASE_BASE_URL/$schoolId/parent_view/$srNo/main_exam_results/$examId"
        // One runCatching wraps every step. An exception thrown at any step skips all the later
        // ones, including the summary and latest_result updates.
        runCatching {
            val metaUrl = "$examBase/meta.json?auth=$authToken"
            // PATCH merges these fields into meta and leaves any other meta fields in place.
            httpClient.patch(metaUrl) {
                contentType(ContentType.Application.Json)
                setBody(
                    buildJsonObject {
                        put("examName", examName)
                        put("examType", "Main Exam")
                        put("className", className)
                        put("sectionName", sectionName)
                        put("updatedAt", now)
                    }
                )
            }
            // The trimmed subject name is URL-encoded to form the child key. For example, "Social
            // Science" becomes "Social+Science" because URLEncoder turns spaces into plus signs.
            // The readable name is kept in the subjectName field.
            val subjectUrl =
                "$examBase/subjects/${URLEncoder.encode(subjectName.trim(), Charsets.UTF_8)}.json?auth=$authToken"
            httpClient.put(subjectUrl) {
                contentType(ContentType.Application.Json)
                setBody(
                    buildJsonObject {
                        put("subjectName", subjectName.trim())
                        put("obtainedMarks", obtainedMarks)
                        put("maxMarks", safeMax)
                        put("updatedAt", now)
                    }
                )
            }
            // Recompute summary for this student/exam.
            val getSubjectsUrl = "$examBase/subjects.json?auth=$authToken"
            // Subjects are read back only after the PUT above, so the new mark is included. If the
            // read fails, the block ends and the stored summary and latest result stay as they were.
            val subjectsJson = httpClient.get(getSubjectsUrl).body<JsonObject?>()
            // Totals are summed over every stored subject of this exam, not just the one written
            // above. A subject without an integer maxMarks adds 0 to totalMax.
            var totalMax = 0
            var totalObtained = 0
            subjectsJson?.values?.forEach { raw ->
                val obj = raw.jsonObject
                totalMax += obj["maxMarks"]?.jsonPrimitive?.intOrNull ?: 0
                totalObtained += parseMarks(obj["obtainedMarks"]?.jsonPrimitive?.contentOrNull)
            }
            // For example, subjects scoring 45/50 and 30/50 give 75 * 100.0 / 100 = 75.0. When
            // totalMax is 0 the percentage is 0.0, which avoids dividing by zero.
            val percentage = if (totalMax > 0) (totalObtained * 100.0 / totalMax) else 0.0
            val urlSummary = "$examBase/summary.json?auth=$authToken"
            httpClient.put(urlSummary) {
                contentType(ContentType.Application.Json)
                setBody(
                    buildJsonObject {
                        put("totalMaxMarks", totalMax)
                        put("totalObtainedMarks", totalObtained)
                        // Rounds to two decimals. For example, 2 of 3 gives 66.666..., times 100
                        // is 6666.67, roundToInt gives 6667, and dividing by 100 gives 66.67.
                        put("percentage", (percentage * 100.0).roundToInt() / 100.0)
                        put("updatedAt", now)
                    }
                )
            }
            // The summary text shows a whole-number percent, for example "75/100 (75%)". This call
            // has its own runCatching inside.
            writeParentViewLatestResult(
                schoolId = schoolId,
                authToken = authToken,
                srNo = srNo,
                examType = "Main Exam",
                examTitle = examName,
                marksSummary = "$totalObtained/$totalMax (${percentage.roundToInt()}%)"
            )
        }
    }

    /**
     * Writes `latest_exam_schedule` under parent_view/{srNo} for every student of the class section.
     */
    suspend fun writeLatestExamScheduleForClass(
        schoolId: String,
        authToken: String,
        className: String,
        sectionName: String,
        examType: String,
        examTitle: String,
        date: String,
        time: String,
        details: String
    ) {
        // Blank class or section names would form a wrong roster path, so the method exits before
        // any request.
        if (
            schoolId.isBlank() ||
            authToken.isBlank() ||
            className.isBlank() ||
            sectionName.isBlank()
        ) {
            return
        }
        // The student list comes from the session roster, school_student/{class}/{section}. If
        // that list is empty, nothing is written.
        val srNos = fetchSectionSrNos(schoolId, authToken, className, sectionName)
        if (srNos.isEmpty()) return
        val now = System.currentTimeMillis()
        // The time is formatted once here and the same string is written for every student.
        val formattedTime = ExamScheduleTimeFormat.format(time)
        val updates =
            buildJsonObject {
                for (srNo in srNos) {
                    // Each key targets a student's whole latest_exam_schedule node, so the PATCH
                    // replaces any older schedule's fields for that student. All keys share one
                    // updatedAt.
                    putJsonObject("$srNo/latest_exam_schedule") {
                        put("examType", examType)
                        put("examTitle", examTitle)
                        put("date", date)
                        put("time", formattedTime)
                        put("details", details)
                        put("className", className)
                        put("sectionName", sectionName)
                        put("updatedAt", now)
                    }
                }
            }
        val url = "${FIREBASE_BASE_URL}/$schoolId/parent_view.json?auth=$authToken"
        runCatching {
            httpClient.patch(url) {
                contentType(ContentType.Application.Json)
                setBody(updates)
            }.status.isSuccess()
        }
    }

    /**
     * Rewrites stored latest exam schedule times that [ExamScheduleTimeFormat] flags for migration.
     */
    suspend fun migrateLatestExamScheduleTimesForClass(
        schoolId: String,
        authToken: String,
        className: String,
        sectionName: String
    ) {
        if (
            schoolId.isBlank() ||
            authToken.isBlank() ||
            className.isBlank() ||
            sectionName.isBlank()
        ) {
            return
        }
        // Each student gets one GET and, only when needsMigration returns true, one PATCH. Each
        // request is caught separately, so one student's failure does not stop the loop.
        val srNos = fetchSectionSrNos(schoolId, authToken, className, sectionName)
        for (srNo in srNos) {
            val scheduleUrl =
                "$FIREBASE_BASE_URL/$schoolId/parent_view/$srNo/latest_exam_schedule.json?auth=$authToken"
            // A failed read, a missing node or a missing time field all leave stored as null.
            // needsMigration then decides whether to write anything.
            val stored =
                runCatching {
                    val json = httpClient.get(scheduleUrl).body<JsonObject?>()
                    json?.get("time")?.jsonPrimitive?.contentOrNull
                }.getOrNull()
            if (!ExamScheduleTimeFormat.needsMigration(stored)) continue
            runCatching {
                httpClient
                    .patch(scheduleUrl) {
                        contentType(ContentType.Application.Json)
                        setBody(
                            buildJsonObject {
                                // PATCH changes only the time field, leaving the other schedule
                                // fields as they are.
                                put("time", ExamScheduleTimeFormat.format(stored))
                            }
                        )
                    }
            }
        }
    }

    /**
     * Returns the child keys of the section roster node, trimmed, with blank keys dropped. A
     * failed request, a null body or a null result from asFirebaseObject all give an empty list.
     */
    private suspend fun fetchSectionSrNos(
        schoolId: String,
        authToken: String,
        className: String,
        sectionName: String
    ): List<String> {
        val url =
            "${FIREBASE_BASE_URL}/${schoolSessionBasePath(schoolId)}/school_student/" +
                "$className/$sectionName.json?auth=$authToken"
        val json = runCatching { httpClient.get(url).body<JsonElement?>().asFirebaseObject() }.getOrNull() ?: return emptyList()
        return json.keys.map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * Turns a stored mark string into an integer for the totals. For example, null or "" gives 0,
     * "47.5" rounds to 48, and non-numeric text such as "AB" gives 0.
     */
    private fun parseMarks(value: String?): Int {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isEmpty()) return 0
        return trimmed.toDoubleOrNull()?.roundToInt() ?: 0
    }
}
