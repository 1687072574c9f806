package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** WhatsApp Web, where the deep links open. */
val WHATSAPP_WEB_URL: String
    get() = DesktopConfig.setting("ESCHOOL_WHATSAPP_WEB_URL", "whatsapp.webUrl", "https://web.whatsapp.com").trimEnd('/')

/** Time the user has to press Send in one chat before the next one opens. */
private const val WHATSAPP_WEB_OPEN_INTERVAL_MS = 4_000L

/**
 * The "WhatsApp Web" channel: opens one chat link per student in the browser, with the
 * personalised message filled in, for the user to send. A number with fewer than 10 digits is
 * not WhatsApp; a link the browser cannot open counts as failed.
 */
suspend fun desktopSendBulkMessages(
    students: List<Student>,
    baseMessage: String,
    useIndiaCode: Boolean,
    schoolShortName: String
): DesktopMessageResult {
    var successCount = 0; var failCount = 0; var nonWhatsappCount = 0
    val failedList = mutableListOf<String>()
    val nonWaList = mutableListOf<String>()
    val successSrNos = mutableListOf<String>()
    val failedSrNos = mutableListOf<String>()

    for ((i, student) in students.withIndex()) {
        val phone = normalizeApiPhone(student.mobileNo, useIndiaCode)
        val originalNum = (student.mobileNo ?: "").trim().ifBlank { "Unknown" }
        val srNo = student.srNo ?: ""
        if (phone.length < 10) {
            nonWhatsappCount++
            nonWaList.add(originalNum)
            continue
        }
        val text = URLEncoder.encode(personalizeWhatsAppMessage(baseMessage, student, schoolShortName), StandardCharsets.UTF_8)
            .replace("+", "%20")
        try {
            withContext(Dispatchers.IO) { openInBrowser(URI("$WHATSAPP_WEB_URL/send?phone=$phone&text=$text")) }
            successCount++
            if (srNo.isNotBlank()) successSrNos.add(srNo)
        } catch (e: Exception) {
            failCount++
            failedList.add(originalNum)
            if (srNo.isNotBlank()) failedSrNos.add(srNo)
        }
        if (i < students.lastIndex) delay(WHATSAPP_WEB_OPEN_INTERVAL_MS)
    }
    return DesktopMessageResult(successCount, failCount, nonWhatsappCount, failedList, nonWaList, successSrNos, failedSrNos)
}
