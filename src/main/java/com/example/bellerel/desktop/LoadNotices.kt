package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Reads the school's notices ({schoolId}/Notice) into [notices], newest key first. Each notice's
 * key is its node key, which delete addresses.
 */
fun loadNotices(
    scope: CoroutineScope,
    schoolId: String,
    authToken: String,
    isLoading: MutableState<Boolean>,
    notices: MutableState<List<NoticeData>>
) {
    scope.launch {
        isLoading.value = true
        try {
            val node = httpClient.get("$FIREBASE_BASE_URL/$schoolId/Notice.json?auth=$authToken").body<JsonObject?>()
            notices.value = node.orEmpty().mapNotNull { (key, value) ->
                runCatching { jsonConfig.decodeFromJsonElement(NoticeData.serializer(), value).copy(key = key) }.getOrNull()
            }.sortedByDescending { it.key }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            isLoading.value = false
        }
    }
}

/**
 * Adds a notice under {schoolId}/Notice, where [loadNotices] reads, with its image first uploaded
 * to Google Drive (the notice keeps the Drive file id). Returns null when saved, else the reason.
 */
internal suspend fun addNotice(
    schoolId: String,
    authToken: String,
    userEmail: String,
    title: String,
    date: String,
    time: String,
    imageFile: File?
): String? {
    if (title.isBlank()) return "Enter a title."
    var imageId: String? = null
    if (imageFile != null) {
        when (val upload = DesktopGoogleDriveService.uploadNoticeImage(imageFile, userEmail)) {
            is DesktopGoogleDriveService.DriveUploadResult.Success -> imageId = upload.fileId
            DesktopGoogleDriveService.DriveUploadResult.PermissionRequired ->
                return "Google Drive access is needed for the image. Turn it on in Settings."
            is DesktopGoogleDriveService.DriveUploadResult.Failed -> return "Image upload failed: ${upload.message}"
        }
    }
    return try {
        httpClient.post("$FIREBASE_BASE_URL/$schoolId/Notice.json?auth=$authToken") {
            contentType(ContentType.Application.Json)
            setBody(NoticeData(title = title.trim(), image = imageId, date = date.trim(), time = time.trim()))
        }
        null
    } catch (e: Exception) {
        "Save failed: ${e.message}"
    }
}
