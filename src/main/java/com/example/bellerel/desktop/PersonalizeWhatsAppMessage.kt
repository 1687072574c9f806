package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student

/**
 * Fills the placeholders of a bulk message for one student: {name}, {father}, {class},
 * {section}, {srNo} and {school}, in any letter case. A missing value becomes empty text.
 */
fun personalizeWhatsAppMessage(baseMessage: String, student: Student, schoolShortName: String): String {
    val values = mapOf(
        "name" to student.studentName,
        "father" to student.fatherName,
        "class" to student.classes,
        "section" to student.section,
        "srno" to student.srNo,
        "school" to schoolShortName
    )
    return Regex("\\{(\\w+)\\}").replace(baseMessage) { match ->
        val key = match.groupValues[1].lowercase()
        if (key in values) values[key].orEmpty().trim() else match.value
    }
}
