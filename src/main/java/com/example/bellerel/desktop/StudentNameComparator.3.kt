package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student

import java.util.Comparator

/** Orders students by trimmed, lower-cased name; a missing name sorts as empty. */
class StudentNameComparator<out T> : Comparator<Student> {
    override fun compare(a: Student?, b: Student?): Int {
        val na = a?.studentName?.trim()?.lowercase().orEmpty()
        val nb = b?.studentName?.trim()?.lowercase().orEmpty()
        // This is a plain code-unit comparison, not locale-aware. For example, " Bob" and "bob"
        // compare equal.
        return na.compareTo(nb)
    }
}
