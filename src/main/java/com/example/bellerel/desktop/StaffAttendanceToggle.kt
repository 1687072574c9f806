/*
 * Flips one staff member's attendance flag in shared Compose state when their checkbox changes.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

internal class StaffAttendanceToggle(
    private val attMap: MutableState<Map<String, Boolean>>,
    private val id: String
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val updated = attMap.value.toMutableMap()
        // Storing the negation means a ticked box records false, which the submit step treats as
        // absent.
        updated[id] = !checked
        attMap.value = updated
    }
}
