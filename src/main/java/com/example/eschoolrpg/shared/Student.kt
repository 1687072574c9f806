package com.example.eschoolrpg.shared

import kotlinx.serialization.Serializable

/**
 * A student node of the database; every field is optional because nodes are decoded leniently.
 */
@Serializable
data class Student(
    val srNo: String? = null,
    val studentName: String? = null,
    val fatherName: String? = null,
    val motherName: String? = null,
    val dateOfBirth: String? = null,
    val mobileNo: String? = null,
    val classes: String? = null,
    val section: String? = null,
    val rollNo: String? = null,
    val bloodGroup: String? = null,
    val addressPta: String? = null,
    val profileImageId: String? = null,
    val uid: String? = null,
    val faceEmbeddingEncrypted: String? = null,
    val faceEmbedding: FloatArray? = null
)
