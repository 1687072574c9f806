/*
 * Checks the app's student register, staff register, holiday calendar and monthly report code
 * against the backend started by BackendFixture, and reads the written Firebase nodes back over
 * HTTP to check their shape. Each backend test signs in a fresh account, writes through the app's
 * own functions inside runBlocking, then compares what the app loads with the raw JSON. The
 * helpers node, put and field use the Realtime Database REST form path.json?auth=token and walk
 * nested objects by key. HolidayStates gives the holiday save and delete functions the Compose
 * states they need, so they can run without a UI. The last test checks the cell-code rules on
 * in-memory maps only.
 */
package com.example.bellerel.desktop

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import com.example.eschoolrpg.shared.Student
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AttendanceTest {
    /**
     * Fixed register day. With the dd-MM-yyyy pattern it is 5 March 2026, and the first test
     * expects it to be stored under attendance/2026/03/05-03-2026.
     */
    private val day: Date = SimpleDateFormat("dd-MM-yyyy", Locale.US).parse("05-03-2026")

    /**
     * Reads the node through asFirebaseObject. The holiday test relies on a node that has been
     * removed coming back as null.
     */
    private suspend fun node(path: String, token: String): JsonObject? =
        httpClient.get("$FIREBASE_BASE_URL/$path.json?auth=$token").body<JsonElement?>().asFirebaseObject()

    /**
     * Replaces the whole node at path with body through HTTP PUT. The response is not checked.
     */
    private suspend fun put(path: String, token: String, body: JsonObject) {
        httpClient.put("$FIREBASE_BASE_URL/$path.json?auth=$token") {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    }

    /**
     * Walks the keys in order, turning each step into an object through asFirebaseObject. A
     * missing key or a non-object gives null, and only a final primitive yields its content. For
     * example, field("2", "m") reads node["2"]["m"].
     */
    private fun JsonObject?.field(vararg path: String): String? =
        path.fold<String, JsonElement?>(this) { node, key -> node.asFirebaseObject()?.get(key) }
            ?.let { (it as? JsonPrimitive)?.content }

    @Test
    fun aRegisterSavedForAClassReadsBackAsPresentAndAbsentAndInTheParentMirror() = BackendFixture().use { backend ->
        val (uid, token) = backend.signIn("register@school.test").let { it.uid to it.token }
        val students = listOf(
            Student(srNo = "1", studentName = "Asha", classes = "5", section = "A"),
            Student(srNo = "2", studentName = "Bina", classes = "5", section = "A"),
        )
        runBlocking {
            // A true value is stored as Present and a false value as Absent, as the mirror
            // assertions below show.
            saveRegisterAttendance(uid, token, students, mapOf("1" to true, "2" to false), day)
            assertEquals(mapOf("1" to true, "2" to false), loadRegisterAttendance(uid, token, students, day))
            // The day node sits under the session base path, keyed by year, then month, then the
            // full dd-MM-yyyy date.
            val dayNode = node("${schoolSessionBasePath(uid)}/attendance/2026/03/05-03-2026", token)
            assertEquals("Register", dayNode.field("2", "m"))
            val mirror = node("${schoolSessionBasePath(uid)}/attendance_by_student", token)
            assertEquals("Present", mirror.field("1", "2026", "03", "05-03-2026", "s"))
            assertEquals("Absent", mirror.field("2", "2026", "03", "05-03-2026", "s"))
        }
    }

    @Test
    fun aSubmittedStaffRegisterMarksTheTickedMemberAbsentClearsOnlyOldRegisterMarksAndKeepsFaceMarks() = BackendFixture().use { backend ->
        val (uid, token) = backend.signIn("staffreg@school.test").let { it.uid to it.token }
        // The staff register is keyed by today's date in the default locale, directly under uid
        // and not under the session base path.
        val today = "$uid/staff_attendance/${SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())}"
        runBlocking {
            listOf("s1" to "Ravi", "s2" to "Meena", "s3" to "Kiran").forEach { (id, name) ->
                put("staffs/$id", token, buildJsonObject { put("name", name); put("schoolId", uid) })
            }
            // s2 carries a face mark and s3 a register mark. The submit is expected to keep the
            // face record and drop the old register one.
            put("$today/s2", token, buildJsonObject { put("n", "Meena"); put("s", "Present"); put("m", "Desktop Face"); put("t", 1) })
            put("$today/s3", token, buildJsonObject { put("n", "Kiran"); put("s", "Absent"); put("m", "Staff Register"); put("t", 1) })

            val staffList = mutableStateOf(loadSchoolStaff(uid, token))
            val attMap = mutableStateOf(loadStaffRegister(uid, token))
            // Only s3, which carries the Staff Register mark, appears in the loaded map. s2's face
            // record is left out.
            assertEquals(mapOf("s3" to false), attMap.value)
            // s1 is switched on and s3 off. After the submit, s1 is written as Absent and s3
            // disappears.
            StaffAttendanceToggle(attMap, "s1")(true)
            StaffAttendanceToggle(attMap, "s3")(false)

            val snackbar = SnackbarHostState()
            val isSaving = mutableStateOf(false)
            // The submit runs in its own child coroutine because the test must see and dismiss the
            // snackbar before join can finish. showSnackbar suspends until its message is
            // dismissed, and the loop polls every 10 ms for that message.
            val submit = launch { StaffSubmitAction(uid, token, UserRole.Admin, snackbar, isSaving, staffList, attMap).submit() }
            while (snackbar.currentSnackbarData == null) delay(10)
            assertEquals("Staff attendance submitted.", snackbar.currentSnackbarData!!.message)
            snackbar.currentSnackbarData!!.dismiss()
            submit.join()

            val register = node(today, token)!!
            // s3's old register mark is gone, s2's face mark survives, and a _isSubmitted marker
            // is added.
            assertEquals(setOf("s1", "s2", "_isSubmitted"), register.keys)
            assertEquals("Absent", register.field("s1", "s"))
            assertEquals("Staff Register", register.field("s1", "m"))
            assertEquals("Desktop Face", register.field("s2", "m"))
            assertEquals(false, isSaving.value)
        }
    }

    /**
     * nodeId starts as the account uid, so holidays go under uid/holidays, where the calendar test
     * reads them. Each call sets date, and description for save, and then passes coroutineScope's
     * scope in. Because coroutineScope waits for its children, anything the request launches has
     * finished before save or delete returns.
     */
    private class HolidayStates(node: String, val token: String) {
        val nodeId = mutableStateOf(node)
        val date = mutableStateOf("")
        val description = mutableStateOf("")
        val error = mutableStateOf("")
        val loading = mutableStateOf(false)
        val holidays = mutableStateOf<Map<String, String>>(emptyMap())

        suspend fun save(on: String, text: String) = coroutineScope {
            date.value = on; description.value = text
            saveHolidayRequest(token, nodeId, date, description, error, this, loading, holidays)
        }

        suspend fun delete(on: String) = coroutineScope {
            date.value = on
            deleteHolidayRequest(token, nodeId, date, error, this, loading, holidays, description)
        }
    }

    @Test
    fun theReportShowsPresentAbsentAHolidayAndASundayForTheMonth() = BackendFixture().use { backend ->
        val (uid, token) = backend.signIn("report@school.test").let { it.uid to it.token }
        val students = listOf(Student(srNo = "1", studentName = "Asha"), Student(srNo = "2", studentName = "Bina"))
        runBlocking {
            saveRegisterAttendance(uid, token, students, mapOf("1" to true, "2" to false), day)
            val states = HolidayStates(uid, token).apply { save("06-03-2026", "Holi") }
            val attendance = loadMonthAttendance(uid, token, "2026", "03")
            fun cell(dayOfMonth: Int, srNo: String): String {
                // set(y, m, d) keeps the current time of day. Only DAY_OF_WEEK is read from it.
                val cal = Calendar.getInstance().apply { set(2026, Calendar.MARCH, dayOfMonth) }
                // %02d pads the day, so 5 becomes "05-03-2026", matching the stored key format.
                val dateStr = "%02d-03-2026".format(dayOfMonth)
                return attendanceCodeForCell(attendance, states.holidays.value.keys, dateStr, cal.get(Calendar.DAY_OF_WEEK), srNo)
            }
            // 1 March 2026 is a Sunday, as the last test also assumes. So day 5 is P from the
            // register, day 6 is H from Holi, day 7 is a Saturday with no record and shows "-",
            // and day 8 is a Sunday shown as H.
            assertEquals(listOf("P", "H", "-", "H"), listOf(5, 6, 7, 8).map { cell(it, "1") })
            assertEquals("A", cell(5, "2"))
        }
    }

    @Test
    fun aHolidayIsAddedAndDeletedAndABlankDateWritesNothing() = BackendFixture().use { backend ->
        val (uid, token) = backend.signIn("calendar@school.test").let { it.uid to it.token }
        runBlocking {
            val states = HolidayStates(uid, token)
            states.save("26-01-2027", "")
            // A blank description is saved as the default text "Holiday".
            assertEquals(mapOf("26-01-2027" to "Holiday"), states.holidays.value)
            states.save("", "Wipe")
            // A blank date only sets the error. The database still holds just the first holiday.
            assertEquals("Pick a date first.", states.error.value)
            assertEquals(setOf("26-01-2027"), node("$uid/holidays", token)?.keys)
            states.delete("26-01-2027")
            assertEquals(emptyMap<String, String>(), states.holidays.value)
            // Deleting the only holiday clears both the state map and the remote node.
            assertEquals(null, node("$uid/holidays", token))
        }
    }

    @Test
    fun aCellIsAHolidayBeforeItsRecordAndASundayOnlyWithoutOne() {
        // attendanceKey builds the record key from the date and SR No.
        val records = mapOf(attendanceKey("01-03-2026", "1") to "Present", attendanceKey("06-03-2026", "1") to "Absent")
        val holidays = setOf("06-03-2026")
        // The holiday wins over the Absent record.
        assertEquals("H", attendanceCodeForCell(records, holidays, "06-03-2026", Calendar.FRIDAY, "1"))
        // The Sunday with a record shows that record, not H.
        assertEquals("P", attendanceCodeForCell(records, holidays, "01-03-2026", Calendar.SUNDAY, "1"))
        assertEquals("H", attendanceCodeForCell(records, holidays, "08-03-2026", Calendar.SUNDAY, "1"))
        // A null SR No. with no holiday on a Monday gives "-".
        assertEquals("-", attendanceCodeForCell(records, holidays, "02-03-2026", Calendar.MONDAY, null))
    }
}
