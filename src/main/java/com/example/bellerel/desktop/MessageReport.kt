/*
 * Holds the outcome of one message-sending run: success and failure counts, plus the failed and
 * non-WhatsApp numbers, each kept as one string.
 */
package com.example.bellerel.desktop

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Each construction without arguments gets a fresh random UUID id and the current
 * epoch-millisecond timestamp, and every field has a default.
 */
@Serializable
data class MessageReport(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long = System.currentTimeMillis(),
    val type: String = "Message",
    val className: String = "",
    val section: String = "",
    val successCount: Int = 0,
    val failCount: Int = 0,
    val failedNumbers: String = "",
    val nonWhatsappNumbers: String = "",
    val whatsappFailedRetryNumbers: String = "",
    val messageContent: String = "",
    val sendingMethod: String = "WhatsApp Web"
)
