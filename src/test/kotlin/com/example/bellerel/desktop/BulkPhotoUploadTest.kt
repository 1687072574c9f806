/*
 * Tests bulk photo upload and search by face end to end through BackendFixture's server. rowsFor
 * seeds three students and a folder of photos named by SR No., then matches the files into rows.
 * upload starts the shared coordinator object and polls until it stops, and node reads a student's
 * Firebase record back. Because the coordinator is an object, its state (lastReport, items,
 * needsDrivePermission) carries over between uploads, and the permission test relies on this
 * across its two runs. Drive access is granted with StudentScreensTest().grantDrive before
 * uploading, or held back so that the batch stops.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpHeaders
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Bulk photo upload and search by face through the stand-in models, Drive and backend. */
class BulkPhotoUploadTest {
    /**
     * These paths are relative to the working directory of the test run.
     */
    private val asha = File("stubs/webcam/photos/student-asha.png")
    private val ravi = File("stubs/webcam/photos/staff-ravi.png")
    private val email = "bulk@school.test"
    private val coordinator = BulkPhotoUploadCoordinator

    /** Three students, and photos named by their SR No.: Asha's, Ravi's and a dark one with no face. */
    private fun rowsFor(admin: FirebaseLoginResult): List<BulkPhotoRow> = runBlocking {
        ObjectBox.init()
        saveSettings(UserSettings(UserRole.Admin, admin.uid, admin.token, isLoggedIn = true, email = email))
        listOf("101" to "Asha", "102" to "Ravi", "103" to "Dark").forEach { (sr, name) ->
            StudentDataSync.upsertStudentRemote(admin.uid, admin.token, Student(srNo = sr, studentName = name, classes = "5", section = "A"), true, false)
        }
        val dir = Files.createTempDirectory("photos").toFile()
        // 103.png and 999.png are created here as empty paths and then written as images below.
        // 999.png matches no student, so bulkPhotoRows must report it as unmatched.
        val files = listOf(asha.copyTo(File(dir, "101.png")), ravi.copyTo(File(dir, "102.png")), File(dir, "103.png"), File(dir, "999.png"))
        // A new TYPE_INT_RGB image has all pixels zero, so it is plain black and holds no face to
        // detect.
        ImageIO.write(BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", files[2])
        ImageIO.write(BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", files[3])
        val (rows, unmatched) = bulkPhotoRows(files, StudentDataSync.loadAllStudentsPreferLocal(admin.uid, admin.token))
        assertEquals(listOf("999.png"), unmatched.map { it.name })
        rows
    }

    private fun upload(rows: List<BulkPhotoRow>, admin: FirebaseLoginResult) = runBlocking {
        // start must accept the batch. The poll checks every 100 ms, and withTimeout fails the
        // test if isUploading is still true after 60 s.
        assertTrue(coordinator.start(rows, admin.uid, admin.token, email))
        withTimeout(60_000) { while (coordinator.isUploading) delay(100) }
    }

    private fun node(admin: FirebaseLoginResult, sr: String): JsonObject = runBlocking {
        // Students are stored under class, then section, then SR No., matching classes = "5" and
        // section = "A" above.
        httpClient.get("$FIREBASE_BASE_URL/${schoolSessionBasePath(admin.uid)}/school_student/5/A/$sr.json?auth=${admin.token}").body()
    }

    @Test
    fun photosNamedBySrNoAreUploadedAndLinkedWithTheirFaceAndTheOneWithoutAFaceIsCounted() = BackendFixture().use { backend ->
        val admin = backend.signIn(email)
        val rows = rowsFor(admin)
        StudentScreensTest().grantDrive(backend.home, email)
        upload(rows, admin)

        val report = coordinator.lastReport!!
        // The dark photo still uploads and counts as a success, so 3 of 3 succeed and 1 of them is
        // counted without a face.
        assertEquals(listOf(3, 3, 0, 1), listOf(report.total, report.success, report.failed, report.noFaceDetected))
        assertEquals("3/3 uploaded, 0 failed, 1 without a detected face", coordinator.displayStatus())
        assertEquals(listOf("Submitted", "Submitted", "Submitted (no face detected)"), coordinator.items.map { it.status })
        val listed = runBlocking { StudentDataSync.loadAllStudentsPreferLocal(admin.uid, admin.token) }.associateBy { it.srNo }
        for (sr in listOf("101", "102", "103")) {
            // Each student's profileImageId must match the loaded list and must resolve to a PNG
            // at GOOGLE_USERCONTENT_URL/d/<id>.
            val photoId = node(admin, sr)["profileImageId"]!!.jsonPrimitive.content
            assertEquals(photoId, listed.getValue(sr).profileImageId)
            val photo = runBlocking { httpClient.get("$GOOGLE_USERCONTENT_URL/d/$photoId") }
            assertEquals("image/png", photo.headers[HttpHeaders.ContentType])
        }
        // Asha's stored embedding decrypts to 512 values. The dark photo's student gets no
        // embedding field.
        assertEquals(512, decryptFaceData(node(admin, "101")["faceEmbeddingEncrypted"]!!.jsonPrimitive.content)!!.size)
        assertNotNull(node(admin, "102")["faceEmbeddingEncrypted"])
        assertNull(node(admin, "103")["faceEmbeddingEncrypted"])
    }

    @Test
    fun withoutDriveAccessTheBatchStopsForPermissionAndTheRetryUploads() = BackendFixture().use { backend ->
        val admin = backend.signIn(email)
        val rows = rowsFor(admin).take(1)
        // Drive has not been granted yet, so the batch stops for permission. orEmpty treats a
        // missing profileImageId the same as a blank one.
        upload(rows, admin)
        assertTrue(coordinator.needsDrivePermission)
        assertEquals("Google Drive permission required", coordinator.displayStatus())
        assertEquals("", node(admin, "101")["profileImageId"]?.jsonPrimitive?.content.orEmpty())

        // The pending request is consumed before access is granted and the upload retried. After
        // the retry, needsDrivePermission reads false.
        coordinator.consumeDrivePermissionRequest()
        StudentScreensTest().grantDrive(backend.home, email)
        upload(rows, admin)
        assertFalse(coordinator.needsDrivePermission)
        assertEquals(1, coordinator.lastReport!!.success)
        assertTrue(node(admin, "101")["profileImageId"]!!.jsonPrimitive.content.isNotBlank())
    }

    @Test
    fun aPhotoOfAnEnrolledStudentRanksThatStudentFirst() = BackendFixture().use {
        assertTrue(runBlocking { FaceModelDownloadManager.ensureReady() })
        // Both enrolled embeddings come from one session and are encrypted the same way the app
        // stores them. The third student has no embedding and does not appear in the ranking.
        val enrolled = FaceEmbedSession.openOrNull()!!.use { session ->
            listOf(ravi to "Ravi", asha to "Asha").map { (photo, name) ->
                Student(srNo = name, studentName = name, faceEmbeddingEncrypted = encryptFaceData(session.embed(photo)!!))
            }
        } + Student(srNo = "9", studentName = "No face yet")
        val ranked = runBlocking { searchStudentsByFace(enrolled, asha) }
        assertEquals(listOf("Asha", "Ravi"), ranked.map { it.student.studentName })
        assertTrue(ranked[0].similarity > ranked[1].similarity)
    }
}
