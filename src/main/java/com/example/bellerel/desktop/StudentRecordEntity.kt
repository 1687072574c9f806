package com.example.bellerel.desktop

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index

/**
 * Desktop ObjectBox local entity for student records.
 */
@Entity
data class StudentRecordEntity(
    @Id
    var id: Long = 0,

    @Index
    var schoolId: String? = null,
    
    @Index
    var classes: String? = null,
    
    @Index
    var section: String? = null,
    
    @Index
    var srNo: String? = null,
    
    var studentName: String? = null,
    var fatherName: String? = null,
    var motherName: String? = null,
    var dateOfBirth: String? = null,
    var mobileNo: String? = null,
    var rollNo: String? = null,
    var bloodGroup: String? = null,
    var addressPta: String? = null,
    
    var profileImageId: String? = null,
    
    var uid: String? = null,
    
    var faceEmbeddingEncrypted: String? = null,

    var updatedAt: Long = 0L
)
