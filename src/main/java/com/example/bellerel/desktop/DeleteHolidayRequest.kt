/*
 * Deletes the holiday stored under the selected date in the node's holidays, then reloads the
 * holiday map and clears the description field. A failed request shows its message in errorText
 * instead of propagating.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import io.ktor.client.request.delete
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteHolidayRequest(
    authToken: String,
    holidaysNodeId: MutableState<String>,
    selectedDate: MutableState<String>,
    errorText: MutableState<String>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    holidays: MutableState<Map<String, String>>,
    holidayDescription: MutableState<String>,
) {
    // A blank date or node would put the write on the whole holidays map (or the root).
    if (holidaysNodeId.value.isBlank() || selectedDate.value.isBlank()) {
        errorText.value = "Pick a date first."
        return
    }
    // A thrown request error is caught here, and its message, or the fallback when the message is
    // null, goes to errorText.
    runCatching {
        httpClient.delete("$FIREBASE_BASE_URL/${holidaysNodeId.value}/holidays/${selectedDate.value}.json?auth=$authToken")
    }.onFailure { errorText.value = it.message ?: "Unable to delete holiday." }
    // Runs whether or not the delete failed.
    loadHolidays(scope, authToken, isLoading, errorText, holidaysNodeId, holidays)
    holidayDescription.value = ""
}
