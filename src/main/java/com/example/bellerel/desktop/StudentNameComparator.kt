/*
 * Orders students by name regardless of case, by lowercasing; a missing name counts as "" and
 * sorts first.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student

import java.util.Comparator

import kotlin.comparisons.compareValues

class StudentNameComparator : Comparator<Student> {
    override fun compare(a: Student, b: Student) = compareValues(
        a.studentName?.lowercase() ?: "",
        b.studentName?.lowercase() ?: ""
    )
}
