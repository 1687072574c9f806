/*
 * Defines an ObjectBox-persisted record of one fee payment, holding amounts, dates and receipt
 * details; the indexed string fields schoolId, className, section, srNo and feeId let queries look
 * records up by those keys.
 */
package com.example.bellerel.desktop

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index

/**
 * Every property has a default so ObjectBox can build an instance without arguments; an id of 0
 * marks an unsaved object, and ObjectBox assigns a real id when it is put.
 */
@Entity
data class FeeRecordEntity(
    @Id var id: Long = 0,
    @Index var schoolId: String = "",
    @Index var className: String = "",
    @Index var section: String = "",
    @Index var srNo: String = "",
    @Index var feeId: String = "",
    var installmentName: String = "",
    var totalAmount: Double = 0.0,
    var paidAmount: Double = 0.0,
    var dueDate: String = "",
    var paymentMode: String = "",
    var notes: String = "",
    var receiptNo: String = "",
    var concessionAmount: Double = 0.0,
    var fineAmount: Double = 0.0,
    var paymentDate: Long = 0L,
    var createdAt: Long = 0L,
    var updatedAt: Long = 0L
)
