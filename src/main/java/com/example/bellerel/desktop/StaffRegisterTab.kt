/*
 * Builds the staff register tab: today's staff list with an Absent checkbox each, and a Submit
 * button. On entry one effect loads the staff and then today's saved register. attMap holds only
 * the ids of absent members, mapped to false; missing ids count as present. Ticks change it
 * through StaffAttendanceToggle. Submit hands the same state objects to a fresh StaffSubmitAction.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Today's staff register as StaffSubmitAction keeps it (`{schoolId}/staff_attendance/{dd-MM-yyyy}`):
 * the members the register marked absent map to false; face marks and the rest are left out (present).
 */
internal suspend fun loadStaffRegister(schoolId: String, authToken: String): Map<String, Boolean> {
    // The date comes from the current clock each call, in the same dd-MM-yyyy form used as the
    // record key in the path.
    val date = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())
    // If there is no record for today, the result is an empty map, so every member starts unticked
    // (present).
    val day = fetchExistingRecord("$FIREBASE_BASE_URL/$schoolId/staff_attendance/$date.json?auth=$authToken")
        ?: return emptyMap()
    // Only entries whose "m" is "Staff Register" and whose "s" is "Absent" are kept; for example
    // {a: {m:"Staff Register", s:"Absent"}, b: {s:"Present"}} becomes {a=false}, and values that
    // are not objects are dropped by the as? cast.
    return day.filter { (_, value) ->
        val entry = value as? JsonObject
        entry?.get("m")?.jsonPrimitive?.contentOrNull == "Staff Register" &&
            entry["s"]?.jsonPrimitive?.contentOrNull == "Absent"
    }.mapValues { false }
}

/** Attendance › Staff Register: tick the staff absent today, then Submit. */
@Composable
internal fun StaffRegisterTab(schoolId: String, authToken: String, userRole: UserRole) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val staffList: MutableState<List<DesktopStaff>> = remember { mutableStateOf(emptyList()) }
    val attMap: MutableState<Map<String, Boolean>> = remember { mutableStateOf(emptyMap()) }
    val isSaving = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }

    // The register loads after the staff list, and isLoading clears only after both have finished.
    LaunchedEffect(schoolId, authToken) {
        staffList.value = loadSchoolStaff(schoolId, authToken)
        attMap.value = loadStaffRegister(schoolId, authToken)
        isLoading.value = false
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Staff register for ${SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())}",
                    style = MaterialTheme.typography.subtitle1,
                    modifier = Modifier.weight(1f)
                )
                // One spinner covers both the first load and a submit in progress.
                if (isLoading.value || isSaving.value) CircularProgressIndicator(Modifier.size(24.dp))
                Spacer(Modifier.width(12.dp))
                // Submit is disabled while the list is empty or a save is running, which blocks
                // double submits from this button.
                Button(
                    enabled = staffList.value.isNotEmpty() && !isSaving.value,
                    onClick = {
                        scope.launch {
                            // Each click builds a new StaffSubmitAction over the same state
                            // objects and runs its suspend submit in the screen's scope.
                            StaffSubmitAction(schoolId, authToken, userRole, snackbarHostState, isSaving, staffList, attMap).submit()
                        }
                    }
                ) { Text("Submit") }
            }
            // The empty notice waits until loading ends, so it does not flash before the list
            // arrives.
            if (!isLoading.value && staffList.value.isEmpty()) Text("No staff found.", Modifier.padding(top = 8.dp))
            Spacer(Modifier.height(8.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(staffList.value) { staff ->
                    val id = staff.id ?: return@items
                    Card(Modifier.fillMaxWidth(), elevation = 1.dp) {
                        Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(staff.name ?: "Unknown", style = MaterialTheme.typography.subtitle1)
                                // Role is shown only when designation is null; a blank designation
                                // is shown as it is.
                                Text(staff.designation ?: staff.role.orEmpty(), style = MaterialTheme.typography.caption)
                            }
                            // A ticked box marks the member absent (StaffAttendanceToggle stores false).
                            Checkbox(checked = attMap.value[id] == false, onCheckedChange = StaffAttendanceToggle(attMap, id))
                            Text("Absent")
                        }
                    }
                }
            }
        }
        // The snackbar host sits on top of the list, at the bottom of the Box.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }
}
