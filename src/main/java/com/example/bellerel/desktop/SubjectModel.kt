/*
 * Kotlinx-serializable subject record: name, date, time and marks, all plain mutable strings.
 */
package com.example.bellerel.desktop

import kotlinx.serialization.Serializable

@Serializable
data class SubjectModel(
    var subjectName: String = "",
    var date: String = "",
    var time: String = "",
    var marks: String = ""
)
