/*
 * Replaces the shared student list wholesale with the locally loaded list.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import com.example.eschoolrpg.shared.Student

internal fun setStudents(
    students: MutableState<List<Student>>,
    localStudents: List<Student>
) {
    students.value = localStudents
}
