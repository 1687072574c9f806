package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads the holidays of the node holidaysNodeId names (`{node}/holidays`, date key to description)
 * into holidays. A failure keeps the old map and shows its message; errorText is not cleared here,
 * so a save or delete error shown before the reload stays.
 */
internal fun loadHolidays(
    scope: CoroutineScope,
    authToken: String,
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String>,
    holidaysNodeId: MutableState<String>,
    holidays: MutableState<Map<String, String>>,
): Job = scope.launch {
    if (holidaysNodeId.value.isBlank()) return@launch
    isLoading.value = true
    runCatching {
        httpClient.get("$FIREBASE_BASE_URL/${holidaysNodeId.value}/holidays.json?auth=$authToken").body<JsonObject?>()
    }.onSuccess { json ->
        holidays.value = json.orEmpty().mapValues { (_, v) -> (v as? JsonPrimitive)?.content ?: "Holiday" }
    }.onFailure { errorText.value = it.message ?: "Unable to load holidays." }
    isLoading.value = false
}
