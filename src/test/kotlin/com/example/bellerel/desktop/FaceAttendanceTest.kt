/*
 * Runs face attendance end to end against a backend fixture. Photos are enrolled into embeddings,
 * and the tests check that a recognized face writes one attendance mark. Each test starts with a
 * fresh backend and a signed-in admin, and has the ONNX models ready before any enrolment. The
 * student path drives runFaceScan from a webcam driver until it is cancelled. The staff path loads
 * staff as the Staff Face tab does and then runs StaffFaceTabRecognizer on a single image. Results
 * are read back over the REST API and polled, because the marks are written asynchronously.
 */
package com.example.bellerel.desktop

import ai.onnxruntime.OrtEnvironment
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.eschoolrpg.shared.Student
import com.github.sarxos.webcam.Webcam
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.objdetect.FaceDetectorYN
import stubwebcam.FolderWebcamDriver

/** Face attendance through the stand-in models, webcam and backend; photos of stubs/webcam/photos. */
class FaceAttendanceTest {
    /**
     * Replaced in start for each test and closed in stop, so no data carries over between tests.
     */
    private lateinit var backend: BackendFixture
    private lateinit var admin: FirebaseLoginResult
    /**
     * These relative paths resolve against the working directory, so the tests expect to run from
     * the module root.
     */
    private val asha = File("stubs/webcam/photos/student-asha.png")
    private val ravi = File("stubs/webcam/photos/staff-ravi.png")
    /**
     * Formatted into the attendance node paths that the tests poll.
     */
    private val today = Date()

    @BeforeEach
    fun start() {
        backend = BackendFixture()
        admin = backend.signIn("admin@school.test")
        // Every enrolment needs the models. A false here fails the test before any embedding is
        // attempted.
        assertTrue(runBlocking { FaceOnnxModels.ensureReady() })
    }

    @AfterEach
    fun stop() = backend.close()

    /** The enrolment embedding of a photo, as the photo upload makes it. */
    private fun enrol(photo: File): FloatArray =
        FaceEmbedSession.openOrNull()!!.use { session ->
            val outcome = session.embedOutcome(photo, allowCenterCrop = false)
            assertTrue(outcome.faceDetected)
            outcome.embedding!!
        }

    /** [photo] drawn on the left of a wide canvas, as a JPEG; [sideways] stores it turned a quarter left with EXIF orientation 6. */
    private fun jpeg(photo: File, sideways: Boolean): File {
        val src = ImageIO.read(photo)
        // The canvas is twice the photo's width, so the face sits in the left half and the right
        // half is dark fill.
        val w = src.width * 2
        val h = src.height
        // Sideways swaps the dimensions, giving a canvas h wide and w tall that holds the turned
        // landscape picture.
        val img = if (sideways) BufferedImage(h, w, BufferedImage.TYPE_3BYTE_BGR) else BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR)
        img.createGraphics().apply {
            color = java.awt.Color(0x1B, 0x23, 0x3F)
            fillRect(0, 0, img.width, img.height)
            // This transform maps (x, y) to (y, w − x), which turns the drawing a quarter to the
            // left. For example, the photo's top-left corner (0, 0) lands at (0, w), the
            // bottom-left of the tall canvas.
            if (sideways) transform = java.awt.geom.AffineTransform(0.0, -1.0, 1.0, 0.0, 0.0, w.toDouble())
            drawImage(src, 0, 0, null)
            dispose()
        }
        val bytes = java.io.ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
        // APP1 "Exif": a big-endian TIFF header and one IFD entry, Orientation (0x0112) = 6.
        val exif = byteArrayOf(
            0xFF.toByte(), 0xE1.toByte(), 0, 34, 'E'.code.toByte(), 'x'.code.toByte(), 'i'.code.toByte(), 'f'.code.toByte(), 0, 0,
            'M'.code.toByte(), 'M'.code.toByte(), 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0
        )
        return Files.createTempFile("photo", ".jpg").toFile().apply {
            // The APP1 segment goes right after the two-byte JPEG start-of-image marker.
            // Orientation 6 tells a reader to turn the picture a quarter clockwise, which undoes
            // the quarter-left turn drawn above.
            writeBytes(if (sideways) bytes.copyOfRange(0, 2) + exif + bytes.copyOfRange(2, bytes.size) else bytes)
        }
    }

    @Test
    fun aPhoneStoredSidewaysWithAnExifTurnEnrolsAsTheUprightPhoto() {
        val upright = enrol(jpeg(asha, sideways = false))
        val turned = enrol(jpeg(asha, sideways = true))
        // The two embeddings must be at least as close as the threshold the current RAM profile
        // uses for a match.
        assertTrue(cosineSimilarity(upright, turned) >= DesktopRamProfile.current.matchThreshold)
    }

    private fun node(path: String): JsonObject? = runBlocking {
        // A missing node decodes to null, which the callers treat as not written yet.
        httpClient.get("$FIREBASE_BASE_URL/$path.json?auth=${admin.token}").body<JsonObject?>()
    }

    private fun waitUntil(what: String, check: () -> Boolean) = runBlocking {
        // Polls every 100 ms for up to 30 seconds. error throws, which fails the test with the
        // message.
        val end = System.currentTimeMillis() + 30_000
        while (!check()) {
            if (System.currentTimeMillis() > end) error("timed out waiting for $what")
            delay(100)
        }
    }

    @Test
    fun anEnrolledStudentSeenByTheCameraIsMarkedPresentOnce() {
        val camera = Files.createTempDirectory("camera").toFile()
        asha.copyTo(File(camera, asha.name))
        // The property is set before the driver is installed, and points at a folder holding only
        // the student photo.
        System.setProperty("stub.webcam.dir", camera.path)
        Webcam.setDriver(FolderWebcamDriver())
        // The srNo "101" is the key the mark is looked up under in the day node.
        val student = Student(srNo = "101", studentName = "Asha", classes = "5", section = "A", faceEmbedding = enrol(asha))
        val students = mutableStateOf(listOf(student))
        val faceIndex = mutableStateOf(embeddedStudents(students))
        val lastSeenAt = mutableStateMapOf<String, Long>()
        val history = mutableStateListOf<RecognitionHistory>()
        val attended = mutableStateListOf<String>()
        val error = mutableStateOf<String?>(null)
        // Under a SupervisorJob, a failing child launched in this scope does not cancel the scan
        // or the other children.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // runFaceScan keeps running until cancelAndJoin below.
        val scan = scope.launch {
            runFaceScan(
                Webcam.getDefault(), mutableStateOf(true), mutableStateOf<BufferedImage?>(null), students,
                mutableStateOf<Rect?>(null), scope, faceIndex, lastSeenAt, history, mutableStateOf("Scanning..."),
                attended, admin.uid, admin.token, UserRole.Admin, mutableStateOf(false), error
            )
        }
        // The pattern nests the day key under year and month folders, as
        // year/month/day-month-year.
        val dayNode = "${schoolSessionBasePath(admin.uid)}/attendance/" +
            SimpleDateFormat("yyyy/MM/dd-MM-yyyy").format(today)
        waitUntil("the mark") { node(dayNode)?.containsKey("101") == true }
        // n, s and m hold the name, status and marking method of the mark.
        val mark = node(dayNode)!!["101"] as JsonObject
        assertEquals("Asha", mark["n"]!!.jsonPrimitive.content)
        assertEquals("Present", mark["s"]!!.jsonPrimitive.content)
        assertEquals("Desktop Face", mark["m"]!!.jsonPrimitive.content)

        // Seen again after the cooldown: listed and announced, not marked again.
        val firstSeen = lastSeenAt.getValue("101")
        // lastSeenAt advancing past the first value shows the student was recognized a second
        // time.
        waitUntil("a second sighting") { (lastSeenAt["101"] ?: 0L) > firstSeen }
        runBlocking { scan.cancelAndJoin() }
        // The stored mark must equal the first one, and attended and history must each hold a
        // single entry.
        assertEquals(mark, node(dayNode)!!["101"])
        assertEquals(listOf("101"), attended.toList())
        assertEquals(listOf("Asha"), history.map { it.name })
        assertNull(error.value)
    }

    private fun putStaff(id: String, name: String, photo: File) = runBlocking {
        // Staff live at the top-level staffs node and are tied to the school through schoolId. The
        // enrolment embedding is stored only in its encrypted form.
        httpClient.put("$FIREBASE_BASE_URL/staffs/$id.json?auth=${admin.token}") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("name", name)
                put("schoolId", admin.uid)
                put("faceEmbeddingEncrypted", encryptFaceData(enrol(photo)))
            })
        }
    }

    /** Staff loaded as the Staff Face tab loads them, then one frame of [photo] through the recognizer. */
    private fun scanStaff(photo: File, token: String, attended: SnapshotStateList<String>, history: SnapshotStateList<RecognitionHistory>) {
        Webcam.setDriver(FolderWebcamDriver())
        val staffList = mutableStateOf<List<Staff>>(emptyList())
        val error = mutableStateOf<String?>(null)
        runBlocking {
            // Staff are loaded with the admin token, whatever token the recognizer later writes
            // with.
            loadStaffInit(admin.uid, admin.token, mutableStateOf(emptyList()), mutableStateOf(null), staffList, mutableStateOf(true), error)
        }
        assertNull(error.value)
        // The OpenCV native library must be loaded before FaceDetectorYN can be created.
        loadOpenCV()
        val detector = FaceDetectorYN.create(resolveModelFile("yunet.onnx").absolutePath, "", Size(320.0, 320.0))
        // Every acquireSession is paired with releaseSession in finally, even when recognition
        // throws.
        val session = FaceOrtRuntime.acquireSession()
        try {
            runBlocking {
                // The recognizer runs once on the decoded photo. Its token only affects the
                // attendance write, which the rollback test relies on.
                StaffFaceTabRecognizer(
                    ImageIO.read(photo), detector, OrtEnvironment.getEnvironment(), mutableStateOf(null), session,
                    session.inputNames.first(), mutableStateOf(staffEmbeddingPairs(staffList)), CoroutineScope(Dispatchers.Default),
                    mutableStateMapOf(), history,
                    mutableStateOf("Scanning..."), attended,
                    admin.uid, token, UserRole.Admin, mutableStateOf(false), "Scanning..."
                ).invoke()
            }
        } finally {
            FaceOrtRuntime.releaseSession()
        }
    }

    @Test
    fun aStaffMemberSeenByTheCameraIsMarkedInTodaysStaffRegister() {
        putStaff("st1", "Ravi", ravi)
        putStaff("st2", "Asha Staff", asha)
        val attended = mutableStateListOf<String>()
        val history = mutableStateListOf<RecognitionHistory>()
        scanStaff(ravi, admin.token, attended, history)

        // Unlike the student register, the staff register sits directly under the uid and is keyed
        // by dd-MM-yyyy.
        val dayNode = "${admin.uid}/staff_attendance/${SimpleDateFormat("dd-MM-yyyy").format(today)}"
        waitUntil("the staff mark") { node(dayNode) != null }
        val marks = node(dayNode)!!
        // Only st1 is marked. The other enrolled staff member has a different face and stays
        // absent.
        assertEquals(setOf("st1"), marks.keys)
        assertEquals("Present", (marks["st1"] as JsonObject)["s"]!!.jsonPrimitive.content)
        assertEquals(listOf("Ravi"), history.map { it.name })
        assertEquals(listOf("st1"), attended.toList())
    }

    @Test
    fun aFaceBelowTheMatchThresholdIsNotMarked() {
        // Only the other person's face is enrolled, so the scanned face has no match at or above
        // the threshold.
        putStaff("st2", "Asha Staff", asha)
        val attended = mutableStateListOf<String>()
        val history = mutableStateListOf<RecognitionHistory>()
        scanStaff(ravi, admin.token, attended, history)
        assertTrue(attended.isEmpty())
        assertTrue(history.isEmpty())
    }

    @Test
    fun aFailedMarkIsRolledBackSoALaterScanRetries() {
        putStaff("st1", "Ravi", ravi)
        val attended = mutableStateListOf<String>()
        val history = mutableStateListOf<RecognitionHistory>()
        // With a rejected token the sighting is still added to history. The attended entry is then
        // removed once the write fails.
        scanStaff(ravi, "not-a-token", attended, history)
        assertEquals(listOf("Ravi"), history.map { it.name })
        // The rollback happens after the failed write returns, so it is polled for.
        waitUntil("the rollback") { attended.isEmpty() }
        // No staff_attendance node exists at all, so nothing was written.
        assertNull(node("${admin.uid}/staff_attendance"))
    }
}
