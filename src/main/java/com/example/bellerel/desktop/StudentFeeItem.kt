package com.example.bellerel.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.eschoolrpg.shared.Student

// Item content for the student fee list: one fee card per student.
internal class StudentFeeItem(
    private val items: List<Student>,
    private val onAddPayment: (Student) -> Unit,
    private val onOpenLedger: (Student) -> Unit,
    private val summaryMap: Map<String, DesktopFeeCardSummary>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val student = items[index]
        val key = studentFeeKey(student)
        // Keyed on callback and student, so the card gets the same action across recompositions
        // until either changes.
        val addPayment = remember(onAddPayment, student) { AddPaymentAction(onAddPayment, student) }
        val openLedger = remember(onOpenLedger, student) { OpenLedgerAction(onOpenLedger, student) }
        // summary is null when summaryMap has no entry for this student's key.
        StudentFeeTargetCard(student = student, onAddPayment = addPayment, onOpenLedger = openLedger, summary = summaryMap[key])
    }
}
