/*
 * Binds one fixed date key to a callback and passes it on each invoke.
 */
package com.example.bellerel.desktop

internal class DateClickAction(
    private val onDateClick: (String) -> Unit,
    private val dateKey: String
) : () -> Unit {
    override fun invoke() {
        onDateClick(dateKey)
    }
}
