/*
 * Pairs each student that has a face embedding with that embedding passed through l2Normalize,
 * dropping students whose embedding is null.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import com.example.eschoolrpg.shared.Student

internal fun embeddedStudents(students: MutableState<List<Student>>): List<Pair<Student, FloatArray>> =
    students.value
        .mapNotNull { student -> student.faceEmbedding?.let { student to l2Normalize(it) } }
