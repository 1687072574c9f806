package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Today's overview, one row per class and section of [studentsByClass]: its students, those
 * marked present (and of them by face) or absent in today's attendance day node, and the share of
 * today's messages to that class that went through, from the message history.
 */
internal suspend fun loadOverviewRows(
    schoolId: String,
    authToken: String,
    studentsByClass: Map<OverviewClassKey, List<Student>>
): List<OverviewRow> {
    val now = Date()
    val dt = SimpleDateFormat("dd-MM-yyyy").format(now)
    val yr = SimpleDateFormat("yyyy").format(now)
    val mt = SimpleDateFormat("MM").format(now)
    val dayUrl = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/attendance/$yr/$mt/$dt.json?auth=$authToken"
    val marks = HashMap<String, JsonObject>()
    collectMarks(marks, httpClient.get(dayUrl).body<JsonObject?>())

    val startOfDay = Calendar.getInstance().apply {
        time = now
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    val todaysReports = MessageReportStore.listBySchool(schoolId)
        .filter { it.timestamp >= startOfDay }
        .groupBy { OverviewClassKey(it.className, it.section) }

    return studentsByClass.map { (key, students) ->
        val statuses = students.mapNotNull { s -> s.srNo?.let { marks[it] } }
        fun field(mark: JsonObject, name: String) = mark[name]?.jsonPrimitive?.contentOrNull.orEmpty()
        val present = statuses.filter { field(it, "s").equals("Present", ignoreCase = true) }
        val reports = todaysReports[key].orEmpty()
        OverviewRow(
            className = key.className,
            section = key.section,
            total = students.size,
            presentLabel = present.size.toString(),
            faceLabel = present.count { field(it, "m").contains("Face", ignoreCase = true) }.toString(),
            absentLabel = statuses.count { field(it, "s").equals("Absent", ignoreCase = true) }.toString(),
            messageSuccessLabel = if (reports.isEmpty()) "-" else "${reports.sumOf { it.successCount }}/${reports.sumOf { it.targetCount }}"
        )
    }
}

// The day node's marks by SR No.: every nested object that carries an "s" entry, as the face tab
// reads them. The database answers numeric keys (1, 2, 3...) as an array, whose index is the key.
private fun collectMarks(marks: MutableMap<String, JsonObject>, node: JsonElement?) {
    val children = when (node) {
        is JsonObject -> node.entries.map { it.key to it.value }
        is JsonArray -> node.mapIndexed { i, v -> i.toString() to v }
        else -> return
    }
    for ((k, v) in children) {
        if (v is JsonObject && v.containsKey("s")) marks[k] = v else collectMarks(marks, v)
    }
}
