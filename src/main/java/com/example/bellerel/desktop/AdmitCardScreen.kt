/*
 * Lets the user pick a class and section, loads that class's main exams, then choose an exam, a
 * card style, print toggles and free-text instructions before asking generateAdmitCards for the
 * PDF. Picking a class or section clears the chosen exam and reloads the exam list in a coroutine.
 * The result goes into statusMessage as an empty-list notice, an empty string or the error. Print
 * toggles are triples of label, current value and a copy function; each change is held in state
 * and also saved through AdmitCardPrintSettings. Before the call the screen sets isGeneratingPdf
 * to true, then passes it and statusMessage along with the other selections.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Admit Card: exam, class, section, card style and print options, then the print-ready PDF. */
@Composable
internal fun AdmitCardScreen(schoolId: String, authToken: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val selectedClass = remember { mutableStateOf<String?>(null) }
    val selectedSection = remember { mutableStateOf<String?>(null) }
    val exams = remember { mutableStateOf<List<AdmitCardExam>>(emptyList()) }
    val selectedExam = remember { mutableStateOf<AdmitCardExam?>(null) }
    val selectedStyle = remember { mutableStateOf(AdmitCardStyle.CLASSIC_NAVY) }
    // The stored print settings are read once, when the screen is first composed. Later changes
    // are written back by the checkbox callback.
    val printSettings = remember { mutableStateOf(AdmitCardPrintSettings.load()) }
    val instructions = remember { mutableStateOf("") }
    val statusMessage = remember { mutableStateOf("") }
    val isGeneratingPdf = remember { mutableStateOf(false) }

    ScreenFrame("Admit Card", onBack) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Runs on a class or section pick. The old exam is cleared at once, so an exam
                // from the previous class can't be printed while the new list loads.
                ExamClassSectionPickers(schoolId, authToken, selectedClass, selectedSection) {
                    val className = selectedClass.value.orEmpty()
                    val section = selectedSection.value.orEmpty()
                    selectedExam.value = null
                    scope.launch {
                        // The try is an expression that yields the status text. If loading throws,
                        // exams keeps its previous list and only the message changes.
                        statusMessage.value = try {
                            exams.value = loadAdmitCardExams(schoolId, authToken, className, section)
                            if (exams.value.isEmpty()) "No main exams for this class." else ""
                        } catch (e: Exception) {
                            "Could not load the exams: ${e.message}"
                        }
                    }
                }
                Spacer(Modifier.width(12.dp))
                // The exam is found by resultName, so if two exams share a name the first one is
                // chosen.
                PickerField("Exam", selectedExam.value?.resultName, exams.value.map { it.resultName }) { name ->
                    selectedExam.value = exams.value.firstOrNull { it.resultName == name }
                }
            }
            Spacer(Modifier.height(12.dp))
            Text("Card style", style = MaterialTheme.typography.subtitle1, fontWeight = FontWeight.SemiBold)
            // Style cards follow the enum's order, four per row.
            AdmitCardStyle.entries.chunked(4).forEach { row ->
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { style -> AdmitCardStyleCard(style, style == selectedStyle.value) { selectedStyle.value = style } }
                }
            }
            Spacer(Modifier.height(12.dp))
            Text("Print options", style = MaterialTheme.typography.subtitle1, fontWeight = FontWeight.SemiBold)
            val options = printSettings.value
            // Each function copies the current options with one flag changed, so CheckboxGrid
            // hands back a whole new options value.
            val toggles = listOf<Triple<String, Boolean, (Boolean) -> AdmitCardPrintOptions>>(
                Triple("Student photo", options.showStudentPhoto) { options.copy(showStudentPhoto = it) },
                Triple("Class", options.showClass) { options.copy(showClass = it) },
                Triple("Section", options.showSection) { options.copy(showSection = it) },
                Triple("Roll number", options.showRollNumber) { options.copy(showRollNumber = it) },
                Triple("SR No", options.showSrNo) { options.copy(showSrNo = it) },
                Triple("Date of birth", options.showDob) { options.copy(showDob = it) },
                Triple("Father's name", options.showFatherName) { options.copy(showFatherName = it) },
                Triple("Mother's name", options.showMotherName) { options.copy(showMotherName = it) },
                Triple("24-hour time", options.time24Hour) { options.copy(time24Hour = it) }
            )
            // Every click updates the state and the stored settings together, keeping them in
            // step.
            CheckboxGrid(toggles, perRow = 3) {
                printSettings.value = it
                AdmitCardPrintSettings.save(it)
            }
            Spacer(Modifier.height(12.dp))
            // The text is split with lines() when the PDF is made, so each line is one
            // instruction. An empty field gives a list holding one empty string.
            OutlinedTextField(
                instructions.value, { instructions.value = it },
                label = { Text("Instructions (one a line)") },
                modifier = Modifier.fillMaxWidth().height(120.dp)
            )
            Spacer(Modifier.height(12.dp))
            // The exam is read into a local so the null check smart-casts and the click uses the
            // exam chosen in this composition.
            val exam = selectedExam.value
            Button(
                enabled = exam != null && !isGeneratingPdf.value,
                onClick = {
                    if (exam == null) return@Button
                    isGeneratingPdf.value = true
                    statusMessage.value = ""
                    scope.launch {
                        // Class and section are wrapped in fresh states holding the current picks,
                        // so later picker changes don't reach a generation already running.
                        generateAdmitCards(
                            schoolId, authToken, exam, instructions.value.lines(),
                            mutableStateOf(selectedClass.value.orEmpty()), mutableStateOf(selectedSection.value.orEmpty()),
                            selectedStyle, printSettings, statusMessage, isGeneratingPdf
                        )
                    }
                }
            ) { AdmitCardPdfButtonContent(isGeneratingPdf) }
            if (statusMessage.value.isNotBlank()) Text(statusMessage.value, Modifier.padding(top = 8.dp), color = FeeUi.TextSecondary)
        }
    }
}

@Composable
private fun AdmitCardStyleCard(style: AdmitCardStyle, selected: Boolean, onClick: () -> Unit) {
    // The selected card gets a 2 dp border in the primary colour, and the others get 1 dp in the
    // card stroke colour.
    Card(
        Modifier.width(230.dp).clickable(onClick = onClick),
        elevation = 0.dp,
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) MaterialTheme.colors.primary else FeeUi.CardStroke)
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(20.dp).background(style.swatch, CircleShape))
            Spacer(Modifier.width(8.dp))
            Column {
                Text(style.displayName, fontWeight = FontWeight.SemiBold)
                Text(style.tagline, color = FeeUi.TextSecondary, style = MaterialTheme.typography.caption)
            }
        }
    }
}

/** The main exams of a class as admit-card exams; each subject's subjectName is the card's subject. */
internal suspend fun loadAdmitCardExams(
    schoolId: String,
    authToken: String,
    className: String,
    section: String
): List<AdmitCardExam> = loadMainExams(schoolId, authToken, className, section).map { exam ->
    AdmitCardExam(
        resultName = exam.resultName,
        subjects = ExamScheduleSubjectDeduper.collapse(exam.subjects).map { AdmitCardSubject(it.subjectName, it.date, it.time) },
        key = exam.key
    )
}

/** Labelled checkboxes in rows; a change hands on the options the toggle's function makes. */
@Composable
internal fun <T> CheckboxGrid(toggles: List<Triple<String, Boolean, (Boolean) -> T>>, perRow: Int, onChange: (T) -> Unit) {
    // Cells have a fixed width of 220 dp, so the columns line up across rows. Nine toggles with
    // perRow 3 make three rows.
    toggles.chunked(perRow).forEach { row ->
        Row {
            row.forEach { (label, checked, change) ->
                Row(Modifier.width(220.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox holds no state of its own. The toggle's function turns the new
                    // checked value into the value onChange receives.
                    Checkbox(checked, onCheckedChange = { onChange(change(it)) })
                    Text(label)
                }
            }
        }
    }
}
