package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student

/**
 * Sends [baseMessage] to one class and section's students through the school's channel
 * ([desktopSendMessagesForSchool]) and keeps the outcome in the message history.
 */
internal suspend fun sendClassMessage(
    schoolId: String,
    authToken: String,
    className: String,
    section: String,
    students: List<Student>,
    baseMessage: String,
    useIndiaCode: Boolean,
    schoolShortName: String,
    onProgress: ((Int, Int) -> Unit)? = null
): DesktopMessageResult {
    val channel = loadMessageChannelType(schoolId, authToken)
    val result = desktopSendMessagesForSchool(schoolId, authToken, students, baseMessage, useIndiaCode, schoolShortName, onProgress)
    MessageReportStore.save(
        schoolId = schoolId,
        className = className,
        section = section,
        successCount = result.successCount,
        failCount = result.failCount,
        failedNumbers = result.failedNumbers.joinToString(", "),
        nonWhatsappNumbers = result.nonWhatsappNumbers.joinToString(", "),
        messageContent = baseMessage,
        sendingMethod = if (channel == VALUE_TYPE_WHATSAPP_API) "WhatsApp API" else "WhatsApp Web",
        targetCount = students.size,
        authToken = authToken
    )
    return result
}
