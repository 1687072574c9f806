/*
 * Reads main-exam records from JSON, merges subject and class-test entries that describe the same
 * sitting, and writes or deletes the results over HTTP. parseMainExam builds an exam and gets its
 * subjects from parseSubjects. collapse and collapseClassTests then fold together entries whose
 * name, day and clock time match, using sameDay and parseDate so that dates written in different
 * formats can still compare equal. persistUniqueSubjects checks the original and collapsed lists
 * with needsRewrite and only then PUTs the collapsed list. Exceptions from every HTTP call are
 * caught and discarded.
 */
package com.example.bellerel.desktop

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive

object ExamScheduleSubjectDeduper {

    fun parseMainExam(key: String, value: JsonElement): MainExamModel {
        val obj = value as? JsonObject
        // If the element cannot be decoded, for example because it is not an object, the result is
        // null and a default MainExamModel is used instead.
        var exam = runCatching { jsonConfig.decodeFromJsonElement<MainExamModel>(value) }.getOrNull()
        if (exam == null) {
            exam = MainExamModel()
        }
        exam.key = key
        if (exam.resultId.isBlank()) {
            // The raw "resultId" field is used only when it is non-blank, and otherwise the key is
            // used; a key "k1" with no resultId anywhere gives resultId "k1".
            exam.resultId = obj?.get("resultId")?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: key
        }
        val decoded = parseSubjects(obj?.get("subjects"))
        // The hand-parsed list accepts both array and keyed-object shapes and wins when it is
        // non-empty; otherwise the list from the serializer is kept, or an empty list if that is
        // null.
        exam.subjects = if (decoded.isEmpty()) {
            exam.subjects.orEmpty()
        } else {
            decoded
        }
        return exam
    }

    /**
     * JSON nulls, such as gaps in a stored array, and elements that fail to decode both give null,
     * and parseSubjects drops them.
     */
    private fun decodeSubject(element: JsonElement): SubjectModel? = when (element) {
        is JsonNull -> null
        else -> runCatching { jsonConfig.decodeFromJsonElement<SubjectModel>(element) }.getOrNull()
    }

    fun parseSubjects(element: JsonElement?): List<SubjectModel> {
        if (element == null || element is JsonNull) return emptyList()
        val out = mutableListOf<SubjectModel>()
        // Object entries are ordered with numeric keys first in ascending order, then the other
        // keys alphabetically; keys "10", "2", "a" give "2", "10", "a". Primitive elements give an
        // empty list.
        when (element) {
            is JsonArray -> element.forEach { child ->
                decodeSubject(child)?.let(out::add)
            }
            is JsonObject -> element.entries
                .sortedWith(compareBy<Map.Entry<String, JsonElement>> { it.key.toIntOrNull() ?: Int.MAX_VALUE }.thenBy { it.key })
                .forEach { (_, child) -> decodeSubject(child)?.let(out::add) }
            else -> Unit
        }
        return out
    }

    /**
     * Keeps the first occurrence of each name, day and time in its original position and merges
     * later matches into it. For example, "Math" on 5/3/2024 and "math " on 05/03/2024 at the same
     * clock time become one entry.
     */
    fun collapse(subjects: List<SubjectModel>?): List<SubjectModel> {
        val unique = mutableListOf<SubjectModel>()
        subjects.orEmpty().forEach { subject ->
            val incomingName = subject.subjectName.trim()
            // Subjects with blank names are dropped entirely rather than kept unmatched.
            if (incomingName.isEmpty()) return@forEach
            // The time is normalised before matching so that stored and compared values share one
            // form; this assigns into the caller's object.
            subject.time = ExamScheduleTimeFormat.format(subject.time)
            val match = unique.indexOfFirst { existing ->
                sameEntry(existing.subjectName, existing.date, existing.time, subject.subjectName, subject.date, subject.time)
            }
            if (match < 0) {
                unique += subject
            } else {
                unique[match] = preferRicher(unique[match], subject)
            }
        }
        return unique
    }

    /**
     * The first matching test is kept whole and nothing is merged into it. The second value lists
     * the resultIds of discarded duplicates. Tests with a blank subject never match, so each of
     * them is kept.
     */
    fun collapseClassTests(tests: List<ClassTestModel>): Pair<List<ClassTestModel>, List<String>> {
        val unique = mutableListOf<ClassTestModel>()
        val extraIds = mutableListOf<String>()
        tests.forEach { test ->
            test.time = ExamScheduleTimeFormat.format(test.time)
            val match = unique.any { sameClassTest(it, test) }
            if (match) {
                val extraId = test.resultId.orEmpty()
                // Blank ids and ids equal to the kept test's id are not listed, so the same record
                // seen twice is not reported.
                if (extraId.isNotBlank() && extraId != unique.first { sameClassTest(it, test) }.resultId) {
                    extraIds += extraId
                }
            } else {
                unique += test
            }
        }
        return unique to extraIds
    }

    /**
     * Marks come from keep unless they are blank. For time, keep's value is used if it does not
     * need migration, then incoming's if it does not, then keep's if non-blank, and otherwise
     * incoming's.
     */
    private fun preferRicher(keep: SubjectModel, incoming: SubjectModel): SubjectModel {
        val marks = keep.marks.ifBlank { incoming.marks }
        val time = when {
            !ExamScheduleTimeFormat.needsMigration(keep.time) -> keep.time
            !ExamScheduleTimeFormat.needsMigration(incoming.time) -> incoming.time
            keep.time.isNotBlank() -> keep.time
            else -> incoming.time
        }
        return keep.copy(
            time = ExamScheduleTimeFormat.format(time),
            marks = marks,
        )
    }

    private fun sameEntry(
        nameA: String?,
        dateA: String?,
        timeA: String?,
        nameB: String?,
        dateB: String?,
        timeB: String?,
    ): Boolean {
        val a = nameA?.trim().orEmpty()
        val b = nameB?.trim().orEmpty()
        // Two blank names never match, so blank entries are not merged with each other.
        return a.isNotEmpty() &&
            b.isNotEmpty() &&
            a.equals(b, ignoreCase = true) &&
            sameDay(dateA, dateB) &&
            ExamScheduleTimeFormat.sameClock(timeA, timeB)
    }

    fun sameClassTest(a: ClassTestModel, b: ClassTestModel): Boolean {
        val subjectA = a.subject?.trim().orEmpty()
        val subjectB = b.subject?.trim().orEmpty()
        return subjectA.isNotEmpty() &&
            subjectA.equals(subjectB, ignoreCase = true) &&
            sameDay(a.date, b.date) &&
            ExamScheduleTimeFormat.sameClock(a.time, b.time)
    }

    /**
     * Parsed dates are compared by year and day-of-year, so "5/3/2024" and "2024-03-05" match. If
     * either side does not parse, the trimmed text is compared ignoring case, so two null or blank
     * dates count as the same day.
     */
    private fun sameDay(left: String?, right: String?): Boolean {
        val dateLeft = parseDate(left)
        val dateRight = parseDate(right)
        if (dateLeft != null && dateRight != null) {
            return dateLeft.get(Calendar.YEAR) == dateRight.get(Calendar.YEAR) &&
                dateLeft.get(Calendar.DAY_OF_YEAR) == dateRight.get(Calendar.DAY_OF_YEAR)
        }
        return left?.trim().orEmpty().equals(right?.trim().orEmpty(), ignoreCase = true)
    }

    internal fun parseDate(raw: String?): Calendar? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        // Patterns are tried in order with strict parsing; the result is set to local midnight in
        // the default time zone, or is null when no pattern fits.
        val patterns = listOf("d/M/yyyy", "dd/MM/yyyy", "d-M-yyyy", "dd-MM-yyyy", "yyyy-MM-dd")
        for (pattern in patterns) {
            try {
                val format = SimpleDateFormat(pattern, Locale.US)
                format.isLenient = false
                val time = format.parse(value) ?: continue
                return Calendar.getInstance().apply {
                    this.time = time
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
            } catch (_: Exception) {
            }
        }
        return null
    }

    suspend fun persistUniqueSubjects(
        schoolId: String,
        authToken: String,
        className: String,
        section: String,
        examKey: String,
        original: List<SubjectModel>,
        unique: List<SubjectModel>,
    ) {
        // Nothing is written for a blank key or when the collapsed list matches the original.
        if (examKey.isBlank()) return
        if (!needsRewrite(original, unique)) return
        // Write the merged subjects to the session path; if the exam also exists directly under
        // <schoolId>/Exam/Mainexam, its subjects are overwritten with the same list.
        val url = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/Exam/Mainexam/$className/$section/$examKey/subjects.json?auth=$authToken"
        runCatching {
            httpClient.put(url) {
                contentType(ContentType.Application.Json)
                setBody(unique)
            }
        }
        // A failed request or a JSON null body gives null, so the second PUT runs only when that
        // node holds an object.
        val duplicateExamNode = runCatching {
            httpClient.get(
                "$FIREBASE_BASE_URL/${schoolId}/Exam/Mainexam/$className/$section/$examKey.json?auth=$authToken"
            ).body<JsonObject?>()
        }.getOrNull()
        if (duplicateExamNode != null) {
            val duplicateUrl = "$FIREBASE_BASE_URL/${schoolId}/Exam/Mainexam/$className/$section/$examKey/subjects.json?auth=$authToken"
            runCatching {
                httpClient.put(duplicateUrl) {
                    contentType(ContentType.Application.Json)
                    setBody(unique)
                }
            }
        }
    }

    private fun needsRewrite(original: List<SubjectModel>, unique: List<SubjectModel>): Boolean {
        // The lists are paired by index, so any dropped entry shows up as a size difference;
        // ["Math","Math"] against ["Math"] returns true at once.
        if (original.size != unique.size) return true
        original.forEachIndexed { index, subject ->
            val cleaned = unique[index]
            if (!subject.subjectName.trim().equals(cleaned.subjectName.trim(), ignoreCase = true)) return true
            if (!sameDay(subject.date, cleaned.date)) return true
            if (subject.time.trim() != cleaned.time.trim()) return true
        }
        // Even when every pair matches, a rewrite is needed if any original time still needs
        // migration.
        return original.any { ExamScheduleTimeFormat.needsMigration(it.time) }
    }

    /**
     * Deletes a main exam node from the session path and from the
     * <schoolId>/Exam/Mainexam path.
     */
    suspend fun deleteExamEverywhere(
        schoolId: String,
        authToken: String,
        className: String,
        section: String,
        examKey: String,
    ) {
        // Each delete runs in its own runCatching, so a failure on the session path does not stop
        // the second delete.
        if (examKey.isBlank()) return
        runCatching {
            httpClient.delete(
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/Exam/Mainexam/$className/$section/$examKey.json?auth=$authToken"
            )
        }
        runCatching {
            httpClient.delete(
                "$FIREBASE_BASE_URL/${schoolId}/Exam/Mainexam/$className/$section/$examKey.json?auth=$authToken"
            )
        }
    }

    /**
     * Uses the same two-path deletion as deleteExamEverywhere, but for a class test addressed by
     * its id.
     */
    suspend fun deleteClassTestEverywhere(schoolId: String, authToken: String, testId: String) {
        if (testId.isBlank()) return
        runCatching {
            httpClient.delete(
                "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/Exam/class_test/$testId.json?auth=$authToken"
            )
        }
        runCatching {
            httpClient.delete(
                "$FIREBASE_BASE_URL/${schoolId}/Exam/class_test/$testId.json?auth=$authToken"
            )
        }
    }
}
