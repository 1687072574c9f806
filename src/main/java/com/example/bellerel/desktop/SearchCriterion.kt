package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student

/**
 * Pairs a label with a function reading text from a Student.
 */
internal data class SearchCriterion(
    val label: String,
    val valueOf: (Student) -> String,
)
