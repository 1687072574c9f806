package com.example.bellerel.desktop

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * Lenient: Firebase nodes carry keys the data classes don't name.
 */
val jsonConfig: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    explicitNulls = false
}

/**
 * One client for every REST call. A non-2xx answer throws, so an error body such as
 * {"error":"Permission denied"} is never read as data.
 */
val httpClient: HttpClient = HttpClient(CIO) {
    expectSuccess = true
    install(ContentNegotiation) { json(jsonConfig) }
    install(HttpTimeout) {
        requestTimeoutMillis = 60_000
        connectTimeoutMillis = 20_000
    }
}

/**
 * A node's children as an object. The database answers a node whose keys are small consecutive
 * numbers (SR numbers 1, 2, 3) as an array; its entries are keyed by their index again.
 */
fun JsonElement?.asFirebaseObject(): JsonObject? = when (this) {
    is JsonObject -> this
    is JsonArray -> JsonObject(withIndex().filter { it.value !is JsonNull }.associate { it.index.toString() to it.value })
    else -> null
}
