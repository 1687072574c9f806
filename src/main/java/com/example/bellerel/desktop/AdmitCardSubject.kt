/*
 * Serializable timetable row; the empty-string defaults let decoding skip absent fields.
 */
package com.example.bellerel.desktop

import kotlinx.serialization.Serializable

@Serializable
data class AdmitCardSubject(
    val subject: String = "",
    val date: String = "",
    val time: String = ""
)
