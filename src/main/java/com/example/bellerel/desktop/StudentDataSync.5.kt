package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import io.ktor.client.plugins.timeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

// Remote patch and delete calls, the key builders for a student, and the local cleanup that
// follows a delete.
// Members used here but declared elsewhere in this object:
//   suspend fun touchStudentDataVersion(schoolId: String, authToken: String, now: Long)
//   private fun removeLocalStudent(schoolId: String, className: String, sectionName: String, srNo: String)
//   fun cacheKey(schoolId: String, className: String, sectionName: String): String
//   private fun setLastSync(key: String, value: Long)
//   private suspend fun cleanupParentPhoneIndexIfNeeded(schoolId: String, authToken: String, normalizedPhone: String)
//   private fun normalizePhone(value: String): String
//   private fun patchJsonTimeoutConfig(config: HttpTimeout.HttpTimeoutCapabilityConfiguration)
object StudentDataSync {

  private suspend fun patchJson(url: String, body: JsonObject): Boolean {
    // An empty patch counts as success without a request.
    if (body.isEmpty()) return true
    // Any thrown failure, such as a timeout, yields false.
    return try {
      val response = httpClient.request {
        url(url)
        timeout { patchJsonTimeoutConfig(this) }
        contentType(ContentType.Application.Json)
        setBody(body)
        method = HttpMethod.Patch
      }
      response.status.isSuccess()
    } catch (_: Throwable) {
      false
    }
  }

  private fun studentPathKey(student: Student): String? {
    val classes = student.classes?.trim().orEmpty()
    val section = student.section?.trim().orEmpty()
    val srNo = student.srNo?.trim().orEmpty()
    // Null when any part is blank after trimming; " 5 ", "A", "12" gives "5/A/12".
    if (classes.isBlank() || section.isBlank() || srNo.isBlank()) return null
    return "$classes/$section/$srNo"
  }

  /**
   * Never null: null parts become empty, so ("5 ", "A", null) gives "5|a|".
   */
  private fun identityKey(classes: String?, section: String?, srNo: String?): String {
    val normalizedClasses = classes?.trim().orEmpty().lowercase()
    val normalizedSection = section?.trim().orEmpty().lowercase()
    val normalizedSrNo = srNo?.trim().orEmpty().lowercase()
    return "$normalizedClasses|$normalizedSection|$normalizedSrNo"
  }

  suspend fun deleteStudentRemote(schoolId: String, authToken: String, student: Student): Boolean {
    // Any null part stops before a request is made. The raw, untrimmed values build the paths.
    val classes = student.classes ?: return false
    val section = student.section ?: return false
    val srNo = student.srNo ?: return false
    // One timestamp is shared by the tombstone, the section's last-sync mark and the data version.
    val now = System.currentTimeMillis()
    return try {
      val url = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student/" +
        "$classes/$section/$srNo.json?auth=$authToken"
      val response = httpClient.request {
        url(url)
        method = HttpMethod.Delete
      }
      if (!response.status.isSuccess()) {
        false
      } else {
        // The tombstone PUT's status is not checked, so local removal and the version touch
        // proceed whatever it returns.
        val deleteUrl = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/school_student_deleted/" +
          "$classes/$section/$srNo.json?auth=$authToken"
        httpClient.request {
          url(deleteUrl)
          contentType(ContentType.Application.Json)
          setBody(now)
          method = HttpMethod.Put
        }
        removeLocalStudent(schoolId, classes, section, srNo)
        setLastSync(cacheKey(schoolId, classes, section), now)
        val deletedPhone = normalizePhone(student.mobileNo)
        if (deletedPhone.isNotBlank()) {
          cleanupParentPhoneIndexIfNeeded(
            schoolId = schoolId,
            authToken = authToken,
            normalizedPhone = deletedPhone
          )
        }
        touchStudentDataVersion(schoolId, authToken, now)
        true
      }
    } catch (_: Exception) {
      // A failure after the remote delete still returns false, even though earlier local steps
      // already ran.
      false
    }
  }
}
