package com.example.bellerel.desktop

import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Загружает существующую запись по указанному url.
 * Возвращает JsonObject или null при ошибке.
 */
internal suspend fun fetchExistingRecord(url: String): JsonObject? = try {
    // The nullable body type lets a JSON null response decode to null rather than fail.
    httpClient.get(url).body<JsonElement?>().asFirebaseObject()
} catch (_: Exception) { null }
