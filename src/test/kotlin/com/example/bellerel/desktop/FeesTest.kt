/*
 * Covers the fee workflow against a backend fixture and the local ObjectBox cache. It records
 * payments and templates, reloads the ledger and Set Fees lists, and builds card summaries and
 * reports. It also checks that a second desk's edits and deletions reach this desk's cache, and
 * that receipts render and fee arithmetic holds. Amounts follow one template of 5000 for class
 * 5-A, with due dates set relative to today.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.example.eschoolrpg.shared.FeeErp
import com.example.eschoolrpg.shared.FeeRecord
import com.example.eschoolrpg.shared.FeeTemplate
import com.example.eschoolrpg.shared.Student
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import io.ktor.client.request.delete
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FeesTest {
    /**
     * Formats today plus offset days as dd-MM-yyyy. A negative offset gives a due date in the
     * past.
     */
    private fun day(offset: Long) = LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
    private val asha = Student(srNo = "1", studentName = "Asha", fatherName = "Ravi", classes = "5", section = "A")
    private fun term(due: String) = FeeTemplate(className = "5", section = "A", feeName = "Term 1", amount = 5000.0, dueDate = due)
    /**
     * A Term 1 payment in cash against 5000, with only the paid amount varying.
     */
    private fun draft(paid: Double) = AddPaymentDraft("Term 1", 5000.0, paid, "", "Cash", "", 0.0, 0.0)

    @Test
    fun aPaymentRecordedShowsInTheLedgerAndTheCardSummaryAndAnEditChangesIt() = BackendFixture().use { backend ->
        ObjectBox.init()
        val (uid, token) = backend.signIn("ledger@school.test").let { it.uid to it.token }
        runBlocking {
            assertTrue(FeeTemplateDataSync.upsertTemplate(uid, token, term(day(30))))
            assertTrue(savePayment(uid, token, asha, draft(2000.0)))
            val templates = mutableStateOf<List<FeeTemplate>>(emptyList())
            val fees = mutableStateOf<List<FeeRecord>>(emptyList())
            val loading = mutableStateOf(false)
            var handed: List<FeeRecord> = emptyList()
            // coroutineScope waits for everything reloadLedger launches, so the state and the
            // handed list are final when checked.
            coroutineScope { reloadLedger(this, uid, "5", "A", token, "1", { _, f -> handed = f }, loading, templates, fees) }
            assertEquals(listOf(2000.0), fees.value.map { it.paidAmount })
            assertEquals(fees.value, handed)
            val summary = buildFeeCardSummaries(listOf(asha), FeeTemplateDataSync.getAllTemplates(uid, token), FeeDataSync.getAllFees(uid, token))
                .getValue(studentFeeKey(asha))
            // Set 5000, paid 2000, pending 5000 − 2000 = 3000.
            assertEquals(listOf(5000.0, 2000.0, 3000.0), listOf(summary.setTotal, summary.paid, summary.pending))

            // The ledger's edit writes paid, mode, concession and fine.
            val editing = mutableStateOf<FeeRecord?>(fees.value.single())
            coroutineScope {
                // The edit sets paid to 2500, concession "500", no fine, mode UPI and the note "
                // late ", which is saved trimmed.
                saveFeeEdit(
                    fees.value.single(), 2500.0, uid, token, mutableStateOf("500"), mutableStateOf(""), mutableStateOf("UPI"),
                    mutableStateOf(" late "), editing, this, "5", "A", "1", { _, _ -> }, loading, templates, fees
                )
            }
            // A successful save clears the record being edited.
            assertEquals(null, editing.value)
            val edited = fees.value.single()
            assertEquals(listOf(2500.0, 500.0), listOf(edited.paidAmount, edited.concessionAmount))
            assertEquals("UPI" to "late", edited.paymentMode to edited.notes)
            // Pending is 5000 − 2500 paid − 500 concession = 2000.
            assertEquals(2000.0, feeCardSummary(templates.value, fees.value).pending)
        }
    }

    @Test
    fun aTemplateAddedShowsInSetFeesAndAnExpiredTokenReadKeepsTheCache() = BackendFixture().use { backend ->
        ObjectBox.init()
        val (uid, token) = backend.signIn("setfees@school.test").let { it.uid to it.token }
        runBlocking {
            val templates = mutableStateListOf<FeeTemplate>()
            val showAddDialog = mutableStateOf(true)
            coroutineScope {
                upsertTemplateAndReload(
                    uid, token, term(day(30)), showAddDialog, this, mutableStateOf("5"), mutableStateOf("A"),
                    templates, mutableStateOf(false)
                )
            }
            // The add dialog closes after the upsert, and the list is reloaded from the backend.
            assertFalse(showAddDialog.value)
            assertEquals(listOf("Term 1"), templates.map { it.feeName })
            // A 401 answer is no data: the cached template stays.
            assertEquals(listOf("Term 1"), FeeTemplateDataSync.getTemplates(uid, "5", "A", "expired").map { it.feeName })
        }
    }

    @Test
    fun aTemplateWrittenElsewhereWithoutItsClassAndSectionShowsInSetFees() = BackendFixture().use { backend ->
        ObjectBox.init()
        val (uid, token) = backend.signIn("blankkeys@school.test").let { it.uid to it.token }
        runBlocking {
            // The body leaves out className and section. The path under fees_setup/5/A is the only
            // place they appear.
            httpClient.put("$FIREBASE_BASE_URL/${schoolSessionBasePath(uid)}/fees_setup/5/A/t1.json?auth=$token") {
                contentType(ContentType.Application.Json)
                setBody(FeeTemplate(templateId = "t1", feeName = "Bus", amount = 800.0))
            }
            val templates = mutableStateListOf<FeeTemplate>()
            coroutineScope { loadTemplates(this, mutableStateOf("5"), mutableStateOf("A"), uid, token, templates, mutableStateOf(false)) }
            assertEquals(listOf("Bus"), templates.map { it.feeName })
        }
    }

    @Test
    fun anEditFromAnotherDeskIsFetchedAfterThisDeskDeletesOrSavesAFee() = BackendFixture().use { backend ->
        ObjectBox.init()
        val (uid, token) = backend.signIn("twodesks@school.test").let { it.uid to it.token }
        runBlocking {
            listOf("Term 1", "Bus").forEach { name ->
                assertTrue(FeeDataSync.upsertFeeRemote(uid, token, FeeRecord(className = "5", section = "A", srNo = "1", installmentName = name)))
            }
            // This first read fills the local cache that the later reads must refresh.
            val cached = FeeDataSync.getFees(uid, "5", "A", "1", token)
            val term = cached.single { it.installmentName == "Term 1" }

            // The other desk records a payment on Term 1 and bumps the marker.
            suspend fun payElsewhere(paid: Double) {
                Thread.sleep(5)
                val at = System.currentTimeMillis()
                httpClient.put("$FIREBASE_BASE_URL/${schoolSessionBasePath(uid)}/student_fees/5/A/1/${term.feeId}.json?auth=$token") {
                    contentType(ContentType.Application.Json)
                    setBody(term.copy(schoolId = uid, paidAmount = paid, updatedAt = at))
                }
                FeeDataSync.touchFeesDataVersion(uid, token, at)
                Thread.sleep(5)
            }
            payElsewhere(1000.0)
            assertTrue(FeeDataSync.deleteFeeRemote(uid, token, cached.single { it.installmentName == "Bus" }))
            // After the local delete, Term 1 shows the other desk's 1000 rather than the cached 0.
            assertEquals(listOf("Term 1" to 1000.0), FeeDataSync.getFees(uid, "5", "A", "1", token).map { it.installmentName to it.paidAmount })

            payElsewhere(3000.0)
            assertTrue(FeeDataSync.upsertFeeRemote(uid, token, FeeRecord(className = "5", section = "A", srNo = "1", installmentName = "Exam")))
            // The same refresh happens after a local save, so Term 1 shows 3000 next to the new
            // Exam fee.
            assertEquals(
                setOf("Term 1" to 3000.0, "Exam" to 0.0),
                FeeDataSync.getFees(uid, "5", "A", "1", token).map { it.installmentName to it.paidAmount }.toSet()
            )
        }
    }

    @Test
    fun reportsPutAStudentWithAPastDueUnpaidTemplateUnderOverdue() = BackendFixture().use { backend ->
        ObjectBox.init()
        val (uid, token) = backend.signIn("reports@school.test").let { it.uid to it.token }
        runBlocking {
            val bina = Student(srNo = "2", studentName = "Bina", classes = "5", section = "A")
            listOf(asha, bina).forEach { assertTrue(StudentDataSync.upsertStudentRemote(uid, token, it, true, false)) }
            // The template fell due ten days ago. One student pays it in full and the other pays
            // nothing.
            assertTrue(FeeTemplateDataSync.upsertTemplate(uid, token, term(day(-10))))
            assertTrue(savePayment(uid, token, asha, draft(5000.0)))
            val built = buildFeeReports(
                StudentDataSync.loadAllStudentsPreferLocal(uid, token),
                FeeTemplateDataSync.getAllTemplates(uid, token),
                FeeDataSync.getAllFees(uid, token)
            )
            // Only the unpaid student is overdue, by ten days, and only that student's 5000 is
            // pending.
            assertEquals(listOf("Bina" to 10), built.overdue.map { it.studentName to it.overdueDays })
            assertEquals(listOf(5000.0), built.pending.map { it.pending })
            assertEquals(listOf("Asha" to 5000.0), built.collection.map { it.studentName to it.amount })
            // Two students at 5000 give 10000 due, with 5000 collected and 5000 pending.
            assertEquals(listOf(ClassFeeSummary("5", "A", 2, 1, 10000.0, 5000.0, 5000.0)), built.classSummary)
        }
    }

    @Test
    fun theReceiptPdfHoldsTheReceiptNumberPaidAndRemaining() {
        val fee = FeeRecord(
            srNo = "1", className = "5", section = "A", installmentName = "Term 1", totalAmount = 5000.0,
            paidAmount = 2000.0, receiptNo = "RCPT-20260916-103005", paymentDate = 1L
        )
        val file = File(Files.createTempDirectory("receipt").toFile(), "r.pdf")
        // The method is matched by its exact parameter types and invoked on the FeeReceiptPdf
        // object.
        FeeReceiptPdf::class.java.getDeclaredMethod(
            "writeReceipt", File::class.java, String::class.java, String::class.java, Student::class.java,
            FeeRecord::class.java, List::class.java, List::class.java
        ).apply { isAccessible = true }
            .invoke(FeeReceiptPdf, file, "Green Valley School", "9876543210", asha, fee, listOf(term(day(30))), listOf(fee))
        val reader = PdfReader(file.absolutePath)
        val text = (1..reader.numberOfPages).joinToString("\n") { PdfTextExtractor(reader).getTextFromPage(it) }
        // Remaining is 5000 − 2000 = 3000. Amounts print as "Rs" with two decimals.
        listOf("Green Valley School", "RCPT-20260916-103005", "Paid Amount", "Rs 2000.00", "Remaining", "Rs 3000.00", "Term 1 on")
            .forEach { assertTrue(text.contains(it), "missing \"$it\" in:\n$text") }
    }

    @Test
    fun feeErpPendingOverdueDaysAndReceiptNumber() {
        val fee = FeeRecord(totalAmount = 5000.0, fineAmount = 100.0, concessionAmount = 600.0, paidAmount = 3000.0)
        // 5000 + 100 fine − 600 concession − 3000 paid = 1500.
        assertEquals(1500.0, FeeErp.pendingOf(fee))
        // Overpayment gives 0 pending, never a negative amount.
        assertEquals(0.0, FeeErp.pendingOf(fee.copy(paidAmount = 6000.0)))
        assertEquals(3, FeeErp.overdueDays(day(-3)))
        // The ISO yyyy-MM-dd form gives the same count as dd-MM-yyyy.
        assertEquals(3, FeeErp.overdueDays(LocalDate.now().minusDays(3).toString()))
        // A future date, an empty string and an impossible date all count as 0 days.
        assertEquals(listOf(0, 0, 0), listOf(FeeErp.overdueDays(day(5)), FeeErp.overdueDays(""), FeeErp.overdueDays("31-02-2026")))
        // The receipt number follows the payment time, not a later edit.
        val paid = FeeRecord(createdAt = 1_000_000L, updatedAt = 9_000_000_000L)
        // With no paymentDate, the payment time falls back to createdAt, and the later updatedAt
        // is ignored.
        assertEquals(FeeErp.generateReceiptNo(1_000_000L), FeeErp.generateReceiptNo(FeeErp.paymentMillis(paid)))
        assertEquals(5_000L, FeeErp.paymentMillis(paid.copy(paymentDate = 5_000L)))
        // Even time 0 yields the RCPT-eight digits-six digits form.
        assertTrue(FeeErp.generateReceiptNo(0L).matches(Regex("RCPT-\\d{8}-\\d{6}")))
    }

    @Test
    fun incrementalFeeSyncDropsAPaymentDeletedElsewhere() = BackendFixture().use { backend ->
        ObjectBox.init()
        val (uid, token) = backend.signIn("feesync@school.test").let { it.uid to it.token }
        runBlocking {
            listOf("Term 1", "Bus").forEach { name ->
                assertTrue(FeeDataSync.upsertFeeRemote(uid, token, FeeRecord(className = "5", section = "A", srNo = "1", installmentName = name)))
            }
            val both = FeeDataSync.getFees(uid, "5", "A", "1", token)
            assertEquals(2, both.size)

            // Another desk deletes the Bus payment, leaves a tombstone and bumps the marker.
            val later = System.currentTimeMillis() + 1_000
            val bus = both.single { it.installmentName == "Bus" }
            val base = "$FIREBASE_BASE_URL/${schoolSessionBasePath(uid)}"
            httpClient.delete("$base/student_fees/5/A/1/${bus.feeId}.json?auth=$token")
            // The tombstone stores the deletion time under the same class, section, student and
            // fee keys.
            httpClient.put("$base/student_fees_deleted/5/A/1/${bus.feeId}.json?auth=$token") {
                contentType(ContentType.Application.Json)
                setBody(later)
            }
            FeeDataSync.touchFeesDataVersion(uid, token, later)
            // The incremental read drops the deleted fee from the cache and keeps Term 1.
            assertEquals(listOf("Term 1"), FeeDataSync.getFees(uid, "5", "A", "1", token).map { it.installmentName })
        }
    }
}
