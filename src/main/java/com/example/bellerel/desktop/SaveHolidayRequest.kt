/*
 * Saves a holiday description for the selected date with a PUT to the node's holidays path, then
 * reloads the holiday map. A failed request shows its message in errorText instead of propagating.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun saveHolidayRequest(
    authToken: String,
    holidaysNodeId: MutableState<String>,
    selectedDate: MutableState<String>,
    holidayDescription: MutableState<String>,
    errorText: MutableState<String>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    holidays: MutableState<Map<String, String>>,
) {
    // A blank date or node would put the write on the whole holidays map (or the root).
    if (holidaysNodeId.value.isBlank() || selectedDate.value.isBlank()) {
        errorText.value = "Pick a date first."
        return
    }
    runCatching {
        // PUT replaces whatever is stored at that date key, so saving a date that already has a
        // holiday overwrites its description.
        httpClient.put("$FIREBASE_BASE_URL/${holidaysNodeId.value}/holidays/${selectedDate.value}.json?auth=$authToken") {
            header(HttpHeaders.ContentType, "application/json")
            // Sent as a JSON string. An empty description becomes "Holiday", while whitespace-only
            // text is sent unchanged.
            setBody(JsonPrimitive(holidayDescription.value.ifEmpty { "Holiday" }))
        }
    }.onFailure { errorText.value = it.message ?: "Unable to save holiday." }
    // Runs even when the save failed, and unlike delete it leaves the description as typed.
    loadHolidays(scope, authToken, isLoading, errorText, holidaysNodeId, holidays)
}
