/*
 * Holds one stored report row with per-school counts, number lists and message text, persisted
 * through ObjectBox.
 */
package com.example.bellerel.desktop

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index

/**
 * Every property has a default, so Kotlin emits a no-argument constructor for ObjectBox; id 0
 * marks a new object that gets its id on put, and timestamp defaults to construction time.
 */
@Entity
data class MessageReportEntity(
    @Id var id: Long = 0,
    @Index var schoolId: String = "",
    var timestamp: Long = System.currentTimeMillis(),
    var type: String = "Message",
    var className: String = "",
    var section: String = "",
    var successCount: Int = 0,
    var failCount: Int = 0,
    var failedNumbers: String = "",
    var nonWhatsappNumbers: String = "",
    var whatsappFailedRetryNumbers: String = "",
    var messageContent: String = "",
    var sendingMethod: String = "WhatsApp Web",
    var targetCount: Int = 0
)
