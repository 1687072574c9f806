package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Class and section pickers over the school's class sections; onPicked runs once both are set. */
@Composable
internal fun ExamClassSectionPickers(
    schoolId: String,
    authToken: String,
    selectedClass: MutableState<String?>,
    selectedSection: MutableState<String?>,
    onPicked: () -> Unit
) {
    val pairs = remember { mutableStateOf<List<StudentDataSync.ClassSectionKey>>(emptyList()) }
    LaunchedEffect(schoolId, authToken) {
        pairs.value = StudentDataSync.listClassSectionsShallow(schoolId, authToken)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        ClassSectionPickers(pairs.value, selectedClass, selectedSection) { onPicked() }
    }
}

/**
 * The class picker, then the section picker over that class's sections, laid out in the caller's
 * row. Picking a class clears the section and runs onClassPicked; picking a section sets it and
 * runs onSectionPicked with it.
 */
@Composable
internal fun ClassSectionPickers(
    pairs: List<StudentDataSync.ClassSectionKey>,
    selectedClass: MutableState<String?>,
    selectedSection: MutableState<String?>,
    onClassPicked: () -> Unit = {},
    onSectionPicked: (String) -> Unit = {}
) {
    PickerField("Class", selectedClass.value, pairs.map { it.className }.distinct()) {
        selectedClass.value = it
        selectedSection.value = null
        onClassPicked()
    }
    Spacer(Modifier.width(12.dp))
    val sections = pairs.filter { it.className == selectedClass.value }.map { it.section }
    PickerField("Section", selectedSection.value, sections) {
        selectedSection.value = it
        onSectionPicked(it)
    }
}
