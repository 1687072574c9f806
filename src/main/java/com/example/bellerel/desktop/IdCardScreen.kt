/*
 * ID card screen with two tabs. The Students tab makes cards for one picked class and section,
 * with the fields the user ticks. The Teachers tab makes cards for all staff records of the
 * school. Both tabs share the template choice, a busy flag and one status line. The generate
 * helper runs each PDF job in the screen's coroutine scope and writes the job's result or error
 * into the status line. The staff list loads when the screen opens; each generate button reloads
 * its data and the school profile at click time.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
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
import kotlinx.coroutines.launch

/** ID Card: student cards of a class or the school's staff cards, in one of the card templates. */
@Composable
internal fun IdCardScreen(schoolId: String, authToken: String, onBack: () -> Unit) {
    // This scope belongs to the composition, so a generation still running when the screen leaves
    // is cancelled.
    val scope = rememberCoroutineScope()
    // Tab 0 is Students and tab 1 is Teachers; the branches below test for 0.
    val tab = remember { mutableStateOf(0) }
    val template = remember { mutableStateOf(IdCardTemplates.CLASSIC_NAVY) }
    // The options the user ticks for student cards; teacher cards do not use them.
    val fields = remember { mutableStateOf(IdCardFieldOptions()) }
    val selectedClass = remember { mutableStateOf<String?>(null) }
    val selectedSection = remember { mutableStateOf<String?>(null) }
    val staff = remember { mutableStateOf<List<IdCardStaff>>(emptyList()) }
    // Both generate buttons stay disabled while a job runs, so only one PDF is made at a time.
    val isGenerating = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }

    // This runs again when the school or token changes. A failed load leaves an empty list, so the
    // Teachers tab then shows "0 staff members".
    LaunchedEffect(schoolId, authToken) {
        staff.value = runCatching { loadIdCardStaff(schoolId, authToken) }.getOrDefault(emptyList())
    }

    // The busy flag is set and the status cleared at once on the click, before the coroutine
    // starts, so the button disables in the same frame. The job's returned text becomes the
    // status, an exception becomes an error line, and finally clears the busy flag in every case.
    val generate: (suspend () -> String) -> Unit = { work ->
        isGenerating.value = true
        status.value = ""
        scope.launch {
            status.value = try {
                work()
            } catch (e: Exception) {
                "Could not make the ID cards: ${e.message}"
            } finally {
                isGenerating.value = false
            }
        }
    }

    ScreenFrame("ID Card", onBack) {
        // Changing the tab keeps the template, the ticked fields and the picked class.
        TabRow(selectedTabIndex = tab.value, modifier = Modifier.width(360.dp)) {
            Tab(selected = tab.value == 0, onClick = { tab.value = 0 }, text = { Text("Students") })
            Tab(selected = tab.value == 1, onClick = { tab.value = 1 }, text = { Text("Teachers") })
        }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(top = 12.dp)) {
            Text("Template", style = MaterialTheme.typography.subtitle1, fontWeight = FontWeight.SemiBold)
            // The templates are laid out five to a row, so twelve templates would give rows of 5,
            // 5 and 2.
            IdCardTemplates.ALL.chunked(5).forEach { row ->
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A click stores the template's name, and the matching card draws the selected
                    // border.
                    row.forEach { name -> IdCardTemplateCard(name, name == template.value) { template.value = name } }
                }
            }
            Spacer(Modifier.height(12.dp))
            if (tab.value == 0) {
                // The pickers write straight into selectedClass and selectedSection. The empty
                // lambda ignores their change callback.
                ExamClassSectionPickers(schoolId, authToken, selectedClass, selectedSection) {}
                Spacer(Modifier.height(8.dp))
                Text("Fields", style = MaterialTheme.typography.subtitle1, fontWeight = FontWeight.SemiBold)
                // Each toggle copies from f, the options as they were at this composition. Writing
                // fields.value recomposes, which rebuilds the list from the new value, so a second
                // tick does not undo the first.
                val f = fields.value
                val toggles = listOf<Triple<String, Boolean, (Boolean) -> IdCardFieldOptions>>(
                    Triple("Mother's name", f.showMotherName) { f.copy(showMotherName = it) },
                    Triple("Blood group", f.showBloodGroup) { f.copy(showBloodGroup = it) },
                    Triple("Class", f.showClass) { f.copy(showClass = it) },
                    Triple("Section", f.showSection) { f.copy(showSection = it) },
                    Triple("SR No", f.showSrNo) { f.copy(showSrNo = it) },
                    Triple("Roll No", f.showRollNo) { f.copy(showRollNo = it) },
                    Triple("Address", f.showAddress) { f.copy(showAddress = it) },
                    Triple("Parent's mobile", f.showParentsMobile) { f.copy(showParentsMobile = it) },
                    Triple("School admin mobile", f.showSchoolAdminMobile) { f.copy(showSchoolAdminMobile = it) },
                    Triple("School logo", f.showSchoolLogo) { f.copy(showSchoolLogo = it) }
                )
                // Whichever copy a checkbox returns replaces the whole options object.
                CheckboxGrid(toggles, perRow = 4) { fields.value = it }
                Spacer(Modifier.height(8.dp))
                // These values are read during composition, and the click lambda below captures
                // them.
                val className = selectedClass.value
                val section = selectedSection.value
                // Clicking needs both a class and a section, so the orEmpty calls below only guard
                // the types.
                Button(
                    enabled = className != null && section != null && !isGenerating.value,
                    onClick = {
                        generate {
                            // Students are fetched at click time, not cached, so the cards follow
                            // the current data.
                            val students = StudentDataSync.getStudents(schoolId, className.orEmpty(), section.orEmpty(), authToken)
                            // The template and the field options are read when the job runs, so
                            // they are the choices at click time.
                            val file = generateIdCardPdf(loadFullSchoolProfile(schoolId, authToken), students, template.value, fields.value)
                            // A file means the PDF was saved. With no file, an empty student list
                            // is reported first, and otherwise the save dialog is taken as
                            // cancelled.
                            when {
                                file != null -> "Saved ${students.size} ID cards: ${file.absolutePath}"
                                students.isEmpty() -> "No students found for this class."
                                else -> "PDF save cancelled."
                            }
                        }
                    }
                ) { Text("Generate student ID cards") }
            } else {
                // The list only shows the staff; generation does not use it.
                Text("${staff.value.size} staff members", color = FeeUi.TextSecondary)
                staff.value.forEach { member ->
                    Text("${member.name.orEmpty()}  ·  ${member.designation.orEmpty()}", Modifier.padding(top = 4.dp))
                }
                Spacer(Modifier.height(8.dp))
                Button(
                    enabled = !isGenerating.value,
                    onClick = {
                        generate {
                            // The staff are read again here instead of using staff.value, so the
                            // PDF reflects the database at click time. The list shown above is not
                            // refreshed by this.
                            val staffs = loadIdCardStaff(schoolId, authToken)
                            // Teacher cards take only the template, with no field options.
                            val file = generateTeacherIdCardPdf(loadFullSchoolProfile(schoolId, authToken), staffs, template.value)
                            when {
                                file != null -> "Saved ${staffs.size} ID cards: ${file.absolutePath}"
                                // As in the student branch, a null file means either no records or
                                // a cancelled save.
                                staffs.isEmpty() -> "No staff found."
                                else -> "PDF save cancelled."
                            }
                        }
                    }
                ) { Text("Generate teacher ID cards") }
            }
            // One progress and status row serves both tabs, so a message from one tab stays
            // visible after switching to the other.
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (isGenerating.value) CircularProgressIndicator(Modifier.padding(end = 8.dp).size(24.dp))
                if (status.value.isNotBlank()) Text(status.value, color = FeeUi.TextSecondary)
            }
        }
    }
}

/**
 * A clickable preview of one template: its two colours as dots, its name and its description.
 */
@Composable
private fun IdCardTemplateCard(name: String, selected: Boolean, onClick: () -> Unit) {
    // The selected card gets a 2 dp border in the theme's primary colour; the others get a 1 dp
    // border in the plain card stroke.
    Card(
        Modifier.width(236.dp).clickable(onClick = onClick),
        elevation = 0.dp,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) MaterialTheme.colors.primary else FeeUi.CardStroke)
    ) {
        Column(Modifier.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The first dot shows the template's primary colour, and the second dot shows its
                // accent colour.
                Box(Modifier.size(16.dp).background(IdCardTemplates.primaryUi(name), CircleShape))
                Box(Modifier.padding(start = 4.dp).size(16.dp).background(IdCardTemplates.accentUi(name), CircleShape))
                Spacer(Modifier.width(8.dp))
                Text(name, fontWeight = FontWeight.SemiBold)
            }
            Text(
                IdCardTemplates.description(name),
                color = FeeUi.TextSecondary,
                style = MaterialTheme.typography.caption
            )
        }
    }
}

/** The school's staff for ID cards; the node key is the staff ID. */
internal suspend fun loadIdCardStaff(schoolId: String, authToken: String): List<IdCardStaff> =
    StaffRemote.fetchBySchoolId(schoolId, authToken)?.entries?.map { (id, element) ->
        jsonConfig.decodeFromJsonElement(IdCardStaff.serializer(), element).copy(id = id)
    } ?: emptyList()
