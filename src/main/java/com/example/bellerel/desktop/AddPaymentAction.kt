/*
 * Binds a student to the payment callback, giving a no-argument action that passes that student.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student

class AddPaymentAction(
    private val onAddPayment: (Student) -> Unit,
    private val student: Student
) : () -> Unit {
    override fun invoke() {
        onAddPayment(student)
    }
}
