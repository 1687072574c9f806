/*
 * Holds one exam result's names, key, id and subject list as a serializable data record.
 */
package com.example.bellerel.desktop

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing fields; subjects may also be null.
 */
@Serializable
data class MainExamModel(
    var resultName: String = "",
    var className: String = "",
    var section: String = "",
    var key: String = "",
    var resultId: String = "",
    var subjects: List<SubjectModel>? = emptyList(),
)
