package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student

// Orders students by name; a missing name sorts as an empty string.
class StudentNameComparator : Comparator<Student> {
    /**
     * String comparison is case-sensitive, so lowercase names sort after all uppercase ones.
     */
    override fun compare(a: Student, b: Student): Int = compareValues(a.studentName.orEmpty(), b.studentName.orEmpty())
}
