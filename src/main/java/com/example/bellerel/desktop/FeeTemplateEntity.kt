package com.example.bellerel.desktop

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index

// ── FeeTemplateEntity ─────────────────────────────────────────────────────────
// A fee template stored per school, class and section.

@Entity
data class FeeTemplateEntity(
    @Id var id: Long = 0,
    @Index var schoolId: String = "",
    @Index var className: String = "",
    @Index var section: String = "",
    @Index var templateId: String = "",
    var feeName: String = "",
    var amount: Double = 0.0,   // base / template amount
    var dueDate: String = "",
    var paymentMode: String = "",
    var notes: String = "",
    var category: String = "Tuition",  // fee category
    var lateFinePerDay: Double = 0.0,  // fine per day after due date
    var createdAt: Long = 0L,
    var updatedAt: Long = 0L
)
