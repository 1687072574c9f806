/*
 * Orders students by name case-insensitively, treating a missing name as empty so null names sort
 * first.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student

import java.util.Comparator

import kotlin.comparisons.compareValues

class StudentNameComparator2 : Comparator<Student> {
    override fun compare(a: Student, b: Student) = compareValues(
        a.studentName?.lowercase() ?: "",
        b.studentName?.lowercase() ?: ""
    )
}
