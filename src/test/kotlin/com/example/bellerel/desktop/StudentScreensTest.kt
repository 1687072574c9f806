package com.example.bellerel.desktop

import androidx.compose.runtime.mutableStateOf
import com.example.eschoolrpg.shared.Student
import com.google.api.client.auth.oauth2.StoredCredential
import com.google.api.client.util.store.FileDataStoreFactory
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.http.HttpHeaders
import io.ktor.http.encodeURLParameter
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StudentScreensTest {
    /** Stores the Drive credential the app's consent dialog would store, through the stand-in's OAuth. */
    internal fun grantDrive(home: File, email: String) = runBlocking {
        val verifier = generateOAuthCodeVerifier()
        val client = HttpClient(CIO) { followRedirects = false; expectSuccess = false }
        val location = client.get(
            "$GOOGLE_AUTHORIZE_URL?client_id=$GOOGLE_CLIENT_ID&redirect_uri=${GOOGLE_REDIRECT_URI.encodeURLParameter()}" +
                "&response_type=code&scope=${"https://www.googleapis.com/auth/drive.file".encodeURLParameter()}" +
                "&state=s&code_challenge=${generateOAuthCodeChallenge(verifier)}&code_challenge_method=S256" +
                "&email=${email.encodeURLParameter()}"
        ).headers[HttpHeaders.Location]!!
        val code = java.net.URLDecoder.decode(Regex("[?&]code=([^&]+)").find(location)!!.groupValues[1], "UTF-8")
        val tokens = exchangeGoogleAuthCodeForOAuthTokens(code, verifier)!!
        StoredCredential.getDefaultDataStore(FileDataStoreFactory(File(home, ".eschool_rpg_drive_tokens"))).set(
            email,
            StoredCredential().setAccessToken(tokens.accessToken).setRefreshToken(tokens.refreshToken)
                .setExpirationTimeMilliseconds(System.currentTimeMillis() + 3_000_000)
        )
        updateGoogleDriveAccess(true)
    }

    @Test
    fun addStudentAsksForDriveThenSavesTheRecordWithTheUploadedPhoto() = BackendFixture().use { backend ->
        ObjectBox.init()
        val email = "add@school.test"
        val (uid, token) = backend.signIn(email).let { it.uid to it.token }
        saveSettings(UserSettings(UserRole.Admin, uid, token, isLoggedIn = true, email = email))
        val photoBytes = byteArrayOf(1, 2, 3, 4)
        val form = List(8) { mutableStateOf("") }
        val (name, father, mother, dob, mobile) = form
        val (roll, blood, address) = form.drop(5)
        name.value = "Gita"; mobile.value = "9000000001"
        val classes = mutableStateOf("4"); val section = mutableStateOf("A"); val srNo = mutableStateOf("11")
        val photo = mutableStateOf<File?>(File(backend.home, "gita.jpg").apply { writeBytes(photoBytes) })
        val status = mutableStateOf(""); val loading = mutableStateOf(false)
        val retry = mutableStateOf(false); val dialog = mutableStateOf(false)
        var saved = 0
        runBlocking {
            suspend fun save(after: Boolean) = (if (after) ::saveStudentDetailsAfterDialog else ::saveStudentDetailsAfterClick)(
                uid, token, email, { saved++ }, loading, classes, section, srNo, status, photo, retry, dialog,
                name, father, mother, dob, mobile, roll, blood, address
            )
            save(false)
            assertTrue(dialog.value && retry.value)
            assertEquals(0, saved)

            grantDrive(backend.home, email)
            save(true)
            assertEquals(1, saved, status.value)
            val node = httpClient.get("$FIREBASE_BASE_URL/${schoolSessionBasePath(uid)}/school_student/4/A/11.json?auth=$token")
                .body<JsonObject>()
            val photoId = node["profileImageId"]!!.jsonPrimitive.content
            assertArrayEquals(photoBytes, httpClient.get("$GOOGLE_USERCONTENT_URL/d/$photoId").body<ByteArray>())
            assertEquals("Gita", httpClient.get("$FIREBASE_BASE_URL/$uid/parent_view/11/summary/studentName.json?auth=$token").body<JsonPrimitive>().content)

            // The same SR No again is refused before any upload.
            srNo.value = "11"; name.value = "Other"
            save(false)
            assertEquals("SR No 11 already exists in class 4-A.", status.value)
        }
    }

    @Test
    fun excelImportIsRefusedAtTheLicenceGateAndBehindItKeepsPhotosAndMergesDuplicates() = BackendFixture().use { backend ->
        ObjectBox.init()
        val (uid, token) = backend.signIn("excel@school.test").let { it.uid to it.token }
        val sheet = File(backend.home, "students.xlsx")
        XSSFWorkbook().use { wb ->
            val s = wb.createSheet()
            listOf(
                listOf("srNo", "Student Name", "classes", "section", "mobileNo"),
                listOf("3", "Hari", "5", "A", "9000000002"),
                listOf("4", "Indu", "5", "A", ""),
                listOf("3", "Hari Lal", " 5 ", "A", "9000000002"),
            ).forEachIndexed { r, cells -> s.createRow(r).apply { cells.forEachIndexed { c, v -> createCell(c).setCellValue(v) } } }
            sheet.outputStream().use { wb.write(it) }
        }
        runBlocking {
            val messages = mutableListOf<String>()
            processExcelFile(sheet, uid, token) { messages += it }
            assertEquals(listOf("Licence Key Required. Excel upload is not allowed without a valid licence."), messages)
            assertEquals(0, StudentDataSync.countStudentsPreferLocal(uid, token))

            // Behind the gate: Hari already has a photo, which the import must keep.
            StudentDataSync.upsertStudentRemote(uid, token, Student(srNo = "3", studentName = "Hari", classes = "5", section = "A", profileImageId = "photo-3"), true, false)
            val result = StudentDataSync.upsertStudentsFromExcel(uid, token, readStudentsFromExcel(sheet))
            assertEquals(2 to 0, result.successCount to result.failureCount)
            val hari = httpClient.get("$FIREBASE_BASE_URL/${schoolSessionBasePath(uid)}/school_student/5/A/3.json?auth=$token").body<JsonObject>()
            assertEquals("Hari Lal", hari["studentName"]!!.jsonPrimitive.content)
            assertEquals("photo-3", hari["profileImageId"]!!.jsonPrimitive.content)
            assertEquals(setOf("5|a|3", "5|a|4"), StudentDataSync.identityKeysPreferLocal(uid, token))
            assertEquals("Upload complete! Success: 2, Failed: 0", formatExcelUploadStatus("Upload complete! Success: 2, Failed: 0"))
        }
    }

    @Test
    fun searchByNameFindsTheRightStudentOfTheSchool() = BackendFixture().use { backend ->
        ObjectBox.init()
        val (uid, token) = backend.signIn("search@school.test").let { it.uid to it.token }
        runBlocking {
            StudentDataSync.upsertStudentRemote(uid, token, Student(srNo = "1", studentName = "Jaya", classes = "7", section = "A"), true, false)
            StudentDataSync.upsertStudentRemote(uid, token, Student(srNo = "2", studentName = "Kiran", fatherName = "Jayesh", classes = "8", section = "B"), true, false)
            val all = StudentDataSync.loadAllStudentsPreferLocal(uid, token)
            val byName = studentSearchCriteria.first { it.label == "Name" }
            assertEquals(listOf("Jaya"), searchStudents(all, byName, " JAY ").map { it.studentName })
        }
    }
}
