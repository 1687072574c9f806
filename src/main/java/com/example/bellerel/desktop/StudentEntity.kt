package com.example.bellerel.desktop

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index

/**
 * Face roster cache: one row per student with an embedding. Every field has a default so ObjectBox
 * gets a no-argument constructor; an id of 0 makes put() assign a fresh id.
 */
@Entity
data class StudentEntity(
    @Id var id: Long = 0,
    @Index var schoolId: String? = null,
    @Index var srNo: String? = null,
    var studentName: String? = null,
    var fatherName: String? = null,
    var mobileNo: String? = null,
    var classes: String? = null,
    var section: String? = null,
    var rollNo: String? = null,
    var faceEmbedding: FloatArray? = null,
    var faceEmbeddingEncrypted: String? = null,
    var lastUpdated: Long = 0
)
