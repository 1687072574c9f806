package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

internal class StaffAttendanceToggle(
    private val attMap: MutableState<Map<String, Boolean>>,
    private val id: String
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val m = attMap.value.toMutableMap()
        // Checked marks absence: it stores false, which submit writes as Absent.
        m[id] = !checked
        attMap.value = m
    }
}
