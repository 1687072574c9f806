/*
 * Stores one staff member's salary record within a school as an ObjectBox entity, holding
 * allowance amounts (basic, hra, transport, otherAllowance) and deduction amounts (pf, esi, tax,
 * otherDeduction) with timestamps.
 */
package com.example.bellerel.desktop

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index

/**
 * Every field has a default, so Kotlin also generates the no-argument constructor; an id of 0
 * makes ObjectBox assign a new id on put.
 */
@Entity
data class StaffSalaryStructureEntity(
    @Id var id: Long = 0,
    @Index var schoolId: String = "",
    @Index var staffId: String = "",
    var basic: Double = 0.0,
    var hra: Double = 0.0,
    var transport: Double = 0.0,
    var otherAllowance: Double = 0.0,
    var pf: Double = 0.0,
    var esi: Double = 0.0,
    var tax: Double = 0.0,
    var otherDeduction: Double = 0.0,
    var effectiveFrom: String = "",
    var notes: String = "",
    var createdAt: Long = 0,
    var updatedAt: Long = 0
)
