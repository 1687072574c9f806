/*
 * Holds one class test's details, each as optional text.
 */
package com.example.bellerel.desktop

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding tolerates absent keys.
 */
@Serializable
data class ClassTestModel(
    var resultId: String? = null,
    var className: String? = null,
    var section: String? = null,
    var date: String? = null,
    var time: String? = null,
    var examType: String? = null,
    var syllabus: String? = null,
    var subject: String? = null
)
