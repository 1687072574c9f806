/*
 * Exercises StudentDataSync against the fixture's backend: each test signs in with its own email,
 * writes students through StudentDataSync or by raw REST calls under schoolSessionBasePath(uid),
 * as another desk would, then checks what getStudents returns for one class and section.
 * ObjectBox.init runs before any sync call, and use stops the server when the test ends.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StudentDataSyncTest {
    /**
     * Reads a node straight from the database, with the token as the auth parameter and without
     * the app's sync; an absent node comes back as null.
     */
    private suspend fun remote(path: String, token: String): JsonElement? =
        httpClient.get("$FIREBASE_BASE_URL/$path.json?auth=$token").body<JsonElement?>()

    @Test
    fun aStudentWrittenRemotelyAppearsThroughGetStudentsFromCacheAndAfterAnIncrementalSync() = BackendFixture().use { backend ->
        ObjectBox.init()
        val (uid, token) = backend.signIn("list@school.test").let { it.uid to it.token }
        runBlocking {
            val asha = Student(srNo = "1", studentName = "Asha", classes = "5", section = "A")
            assertTrue(StudentDataSync.upsertStudentRemote(uid, token, asha, touchVersion = true, mergeExisting = false))
            assertEquals(listOf("Asha"), StudentDataSync.getStudents(uid, "5", "A", token).map { it.studentName })

            // Another desk adds Bina and bumps the data version.
            val later = System.currentTimeMillis() + 1_000
            // Bina is written by a raw PUT under school_student/{class}/{section}/{srNo}, so the
            // app can learn of her only through the version bump and the next getStudents.
            httpClient.put("$FIREBASE_BASE_URL/${schoolSessionBasePath(uid)}/school_student/5/A/2.json?auth=$token") {
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject { put("srNo", "2"); put("studentName", "Bina"); put("classes", "5"); put("section", "A"); put("updatedAt", later) })
            }
            StudentDataSync.touchStudentDataVersion(uid, token, later)
            assertEquals(listOf("Asha", "Bina"), StudentDataSync.getStudents(uid, "5", "A", token).map { it.studentName })

            // The list's edit saves over the stored record.
            assertTrue(updateStudentInFirebase(uid, asha.copy(studentName = "Asha K"), token))
            assertEquals(listOf("Asha K", "Bina"), StudentDataSync.getStudents(uid, "5", "A", token).map { it.studentName })
        }
    }

    @Test
    fun aSectionOfSrNumbersOneTwoThreeIsReadThoughTheDatabaseAnswersItAsAnArray() = BackendFixture().use { backend ->
        ObjectBox.init()
        val (uid, token) = backend.signIn("array@school.test").let { it.uid to it.token }
        runBlocking {
            // With keys 1, 2 and 3 in one section the database returns the section as a JSON
            // array, not an object; getStudents must still read it as these three students in this
            // order.
            listOf("1" to "Esha", "2" to "Farid", "3" to "Gita").forEach { (sr, name) ->
                httpClient.put("$FIREBASE_BASE_URL/${schoolSessionBasePath(uid)}/school_student/7/C/$sr.json?auth=$token") {
                    contentType(ContentType.Application.Json)
                    setBody(buildJsonObject { put("srNo", sr); put("studentName", name); put("classes", "7"); put("section", "C") })
                }
            }
            assertEquals(listOf("Esha", "Farid", "Gita"), StudentDataSync.getStudents(uid, "7", "C", token).map { it.studentName })
        }
    }

    @Test
    fun incrementalSyncDropsStudentsDeletedElsewhere() = BackendFixture().use { backend ->
        ObjectBox.init()
        val (uid, token) = backend.signIn("tomb@school.test").let { it.uid to it.token }
        runBlocking {
            listOf("1" to "Chetan", "2" to "Devi").forEach { (sr, name) ->
                StudentDataSync.upsertStudentRemote(uid, token, Student(srNo = sr, studentName = name, classes = "6", section = "B"), true, false)
            }
            // This first read lists both, so Chetan is known to the app before he is removed
            // elsewhere.
            assertEquals(2, StudentDataSync.getStudents(uid, "6", "B", token).size)
            val later = System.currentTimeMillis() + 1_000
            val base = "$FIREBASE_BASE_URL/${schoolSessionBasePath(uid)}"
            // Another desk deletes Chetan's record and stores the deletion time at the matching
            // school_student_deleted path; the version bump then signals the change.
            httpClient.delete("$base/school_student/6/B/1.json?auth=$token")
            httpClient.put("$base/school_student_deleted/6/B/1.json?auth=$token") {
                contentType(ContentType.Application.Json)
                setBody(later)
            }
            StudentDataSync.touchStudentDataVersion(uid, token, later)
            assertEquals(listOf("Devi"), StudentDataSync.getStudents(uid, "6", "B", token).map { it.studentName })
        }
    }

    @Test
    fun parentIndexKeepsTheLastTenDigitsAndGoesWithTheLastStudentHoldingThePhone() = BackendFixture().use { backend ->
        ObjectBox.init()
        val (uid, token) = backend.signIn("phone@school.test").let { it.uid to it.token }
        runBlocking {
            // Padded srNo and class, and a phone whose digits 919876543210 keep their last ten,
            // 9876543210, the same as Farid's.
            val first = Student(srNo = " 7 ", studentName = "Esha", classes = " 8 ", section = "C", mobileNo = "+91 98765-43210")
            val second = Student(srNo = "9", studentName = "Farid", classes = "8", section = "C", mobileNo = "9876543210")
            StudentDataSync.upsertStudentRemote(uid, token, first, true, false)
            StudentDataSync.upsertStudentRemote(uid, token, second, true, false)
            val index = "parent_phone_index/9876543210/$uid"
            assertEquals(JsonPrimitive(true), remote(index, token))

            // The delete reaches the trimmed path the upsert wrote; the phone is still Farid's.
            assertTrue(StudentDataSync.deleteStudentRemote(uid, token, first))
            // Null shows the upsert and the delete both used the trimmed path 8/C/7; the index
            // entry stays because Farid still holds the phone.
            assertEquals(null, remote("${schoolSessionBasePath(uid)}/school_student/8/C/7", token))
            assertEquals(JsonPrimitive(true), remote(index, token))

            // Deleting the last student with this phone removes the index entry.
            assertTrue(StudentDataSync.deleteStudentRemote(uid, token, second))
            assertEquals(null, remote(index, token))
        }
    }
}
