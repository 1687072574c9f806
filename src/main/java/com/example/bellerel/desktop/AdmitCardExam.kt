/*
 * Holds one exam's name, key and subject list; the defaults let decoding accept absent fields.
 */
package com.example.bellerel.desktop

import kotlinx.serialization.Serializable

@Serializable
data class AdmitCardExam(
    val resultName: String = "",
    val subjects: List<AdmitCardSubject> = emptyList(),
    val key: String = ""
)
