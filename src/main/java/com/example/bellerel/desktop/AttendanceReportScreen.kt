/*
 * Builds a month's attendance grid for one class and section. loadMonthAttendance flattens the
 * month's Firebase day nodes into a map from date/SR No to status, and the screen pairs that map
 * with the class's students and the school's holiday dates. The first effect loads the
 * class-section list, resolves the school profile node and loads holidays. A second effect copies
 * the holiday map's keys into a set whenever the map changes. A third reloads students and
 * attendance when class, section, year or month changes, once both class and section are picked.
 * The header's scroll state is passed to the row content along with the day count.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.eschoolrpg.shared.Student
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.time.YearMonth
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The month's marks from its day nodes (`{session}/attendance/{yyyy}/{MM}`), keyed by
 * [attendanceKey] (day and SR No.) to the status; marks are the objects holding "s", as the face
 * tab finds them.
 */
internal suspend fun loadMonthAttendance(schoolId: String, authToken: String, year: String, month: String): Map<String, String> {
    // The month is padded to two digits, so "3" and "03" both read node 03.
    val url = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/attendance/$year/${month.padStart(2, '0')}.json?auth=$authToken"
    // If asFirebaseObject yields null, the month has no marks and an empty map is returned instead
    // of an error.
    val days = httpClient.get(url).body<JsonElement?>().asFirebaseObject() ?: return emptyMap()
    val out = HashMap<String, String>()
    // Descends through nested objects until one holds "s". That object's key is taken as the SR No
    // and the content of "s" as the status, so both date/SR and deeper date/.../SR layouts are
    // read. Keys above the last level are not kept, and a non-primitive "s" is skipped.
    fun collect(dateStr: String, node: JsonElement?) {
        node.asFirebaseObject()?.forEach { (key, value) ->
            val status = (value as? JsonObject)?.get("s")
            if (status != null) (status as? JsonPrimitive)?.content?.let { out[attendanceKey(dateStr, key)] = it }
            else collect(dateStr, value)
        }
    }
    days.forEach { (dateStr, day) -> collect(dateStr, day) }
    return out
}

/** Attendance Report: a class's month, one row per student with a P, A, H or "-" cell per day. */
@Composable
internal fun AttendanceReportScreen(schoolId: String, authToken: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Captured once, so the default month and the year choices stay fixed while the screen is
    // open.
    val now = remember { YearMonth.now() }
    val pairs = remember { mutableStateOf<List<StudentDataSync.ClassSectionKey>>(emptyList()) }
    val selectedClass = remember { mutableStateOf<String?>(null) }
    val selectedSection = remember { mutableStateOf<String?>(null) }
    val selectedYear = remember { mutableStateOf(now.year.toString()) }
    val selectedMonth = remember { mutableStateOf("%02d".format(now.monthValue)) }
    val students = remember { mutableStateOf<List<Student>>(emptyList()) }
    val attendanceData = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // holidays keeps the map as loaded, and holidayData is the set of its date keys that the cells
    // test against.
    val holidays = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val holidayData = remember { mutableStateOf<Set<String>>(emptySet()) }
    val holidaysNodeId = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf("") }
    val headerScrollState = rememberScrollState()

    // Keyed on school and token, so it reruns only when these change. A failed profile-node lookup
    // leaves the id empty, and loadHolidays is still called with it.
    LaunchedEffect(schoolId, authToken) {
        pairs.value = StudentDataSync.listClassSectionsShallow(schoolId, authToken)
        if (pairs.value.isEmpty()) errorText.value = "No classes found."
        holidaysNodeId.value = runCatching { resolveSchoolProfileNodeId(authToken, schoolId) }.getOrDefault("")
        loadHolidays(scope, authToken, isLoading, errorText, holidaysNodeId, holidays)
    }
    LaunchedEffect(holidays.value) { holidayData.value = holidays.value.keys }
    // Returns early until both class and section are picked. A failed attendance load leaves an
    // empty map and shows its message.
    LaunchedEffect(selectedClass.value, selectedSection.value, selectedYear.value, selectedMonth.value) {
        val className = selectedClass.value ?: return@LaunchedEffect
        val section = selectedSection.value ?: return@LaunchedEffect
        isLoading.value = true
        errorText.value = ""
        students.value = StudentDataSync.getStudents(schoolId, className, section, authToken)
        attendanceData.value = runCatching { loadMonthAttendance(schoolId, authToken, selectedYear.value, selectedMonth.value) }
            .onFailure { errorText.value = it.message ?: "Unable to load attendance." }
            .getOrDefault(emptyMap())
        isLoading.value = false
    }

    ScreenFrame("Attendance Report", onBack) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Picking a new class clears the student list at once, so the old class's rows don't
            // show while the new one loads.
            ClassSectionPickers(pairs.value, selectedClass, selectedSection, onClassPicked = { students.value = emptyList() })
            Spacer(Modifier.width(12.dp))
            // The year choices are last year, this year and next year.
            PickerField("Year", selectedYear.value, (now.year - 1..now.year + 1).map { it.toString() }) { selectedYear.value = it }
            Spacer(Modifier.width(12.dp))
            PickerField("Month", selectedMonth.value, (1..12).map { "%02d".format(it) }) { selectedMonth.value = it }
            Spacer(Modifier.width(12.dp))
            if (isLoading.value) CircularProgressIndicator(Modifier.size(24.dp))
        }
        if (errorText.value.isNotBlank()) Text(errorText.value, Modifier.padding(top = 8.dp), color = MaterialTheme.colors.error)
        Text("P present · A absent · H holiday or Sunday", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.caption)
        Spacer(Modifier.height(8.dp))
        // Recomputed from the picks on each recomposition. February 2024 gives 29 day columns.
        val daysInMonth = YearMonth.of(selectedYear.value.toInt(), selectedMonth.value.toInt()).lengthOfMonth()
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Student", Modifier.width(260.dp).padding(start = 20.dp), fontWeight = FontWeight.Bold)
            // The day numbers scroll sideways with headerScrollState, the state that is also
            // passed to the row content below.
            Row(Modifier.horizontalScroll(headerScrollState)) {
                for (day in 1..daysInMonth) {
                    Box(Modifier.width(42.dp), contentAlignment = Alignment.Center) { Text("$day", fontWeight = FontWeight.Bold) }
                }
            }
        }
        Divider()
        LazyColumn {
            AttendanceReportRowContent(
                students.value, headerScrollState, daysInMonth, selectedYear, selectedMonth, attendanceData, holidayData
            )
        }
    }
}
