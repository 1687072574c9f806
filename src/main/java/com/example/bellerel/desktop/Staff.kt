/*
 * Serializable record of one staff member's profile, with an optional face embedding held in two
 * fields, as raw floats and as an encrypted string.
 */
package com.example.bellerel.desktop

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding accepts input that omits any key.
 */
@Serializable
data class Staff(
    val id: String? = null,
    val name: String? = null,
    val email: String? = null,
    val mobileNo: String? = null,
    val qualification: String? = null,
    val designation: String? = null,
    val joiningDate: String? = null,
    val dob: String? = null,
    val address: String? = null,
    val uid: String? = null,
    val schoolId: String? = null,
    val role: String? = null,
    val profileImageId: String? = null,
    val faceEmbedding: FloatArray? = null,
    val faceEmbeddingEncrypted: String? = null
)
