/*
 * Holds one staff payslip as a flat ObjectBox record with the pay month, day counts, earning and
 * deduction amounts and payment details; school, staff and payslip ids are indexed for lookup.
 */
package com.example.bellerel.desktop

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor; an id of 0
 * marks a new object that ObjectBox numbers when it is put.
 */
@Entity
data class StaffPayslipEntity(
    @Id var id: Long = 0,
    @Index var schoolId: String = "",
    @Index var staffId: String = "",
    @Index var payslipId: String = "",
    var staffName: String = "",
    var designation: String = "",
    var mobile: String = "",
    var month: String = "",
    var workingDays: Int = 30,
    var paidDays: Int = 30,
    var basic: Double = 0.0,
    var hra: Double = 0.0,
    var transport: Double = 0.0,
    var otherAllowance: Double = 0.0,
    var pf: Double = 0.0,
    var esi: Double = 0.0,
    var tax: Double = 0.0,
    var otherDeduction: Double = 0.0,
    var bonus: Double = 0.0,
    var advance: Double = 0.0,
    var fine: Double = 0.0,
    var concession: Double = 0.0,
    var paidAmount: Double = 0.0,
    var paymentMode: String = "",
    var paymentDate: Long = 0,
    var notes: String = "",
    var payslipNo: String = "",
    var createdAt: Long = 0L,
    var updatedAt: Long = 0L
)
