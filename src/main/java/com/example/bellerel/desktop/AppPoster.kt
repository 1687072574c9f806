/*
 * Decides whether a remote promo poster should appear on the desktop, and shows it in a dialog.
 * fetchDesktopAppPoster reads the poster JSON from the database and filters it by its flags, its
 * content and the one id stored in a file in the user's home directory, then builds AppPosterData.
 * AppPosterDialog downloads the banner and a QR image in the background. When the dialog is closed
 * either way, it writes the poster id to that file, so the same poster is not returned again.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

private val posterSeenFile =
    File(System.getProperty("user.home"), ".eschool_rpg_poster_seen.txt")

/**
 * A missing or unreadable file gives an empty id, which means no poster has been seen yet.
 */
fun loadSeenPosterId(): String =
    runCatching { posterSeenFile.readText().trim() }.getOrDefault("")

fun markDesktopPosterSeen(id: String) {
    if (id.isBlank()) return
    // Only the last dismissed id is kept, and write errors are dropped, so after a failed write
    // the poster can show again.
    runCatching { posterSeenFile.writeText(id) }
}

/**
 * Loads the promo poster (`/app_posters/current`) and returns it only when it is
 * enabled, set to show on desktop, not yet seen, and still has content.
 */
suspend fun fetchDesktopAppPoster(authToken: String): AppPosterData? {
    if (authToken.isBlank()) return null
    // A network, auth or parse failure, or a JSON null at the path, all end in null.
    val json = runCatching<JsonObject?> {
        httpClient.get {
            url("$FIREBASE_BASE_URL/app_posters/current.json")
            parameter("auth", authToken)
            parameter("timeout", "7s")
        }.body<JsonObject?>()
    }.getOrNull() ?: return null

    val enabled = json.bool("enabled") == true
    // bool gives null for a missing or non-boolean value, so only an explicit false hides the
    // poster; the string "false" also counts as false.
    val showOnDesktop = json.bool("showOnDesktop") != false // default true
    if (!enabled || !showOnDesktop) return null

    // Without an id, updatedAt serves as the key, so each new timestamp counts as a new poster.
    val id = json.str("id").ifBlank { json.str("updatedAt") }
    if (id.isBlank() || id == loadSeenPosterId()) return null

    val title = json.str("title")
    val message = json.str("message")
    if (title.isBlank() && message.isBlank()) return null

    return AppPosterData(
        id = id,
        enabled = true,
        title = title,
        message = message,
        imageUrl = json.str("imageUrl"),
        buttonText = json.str("buttonText").ifBlank { "Learn more" },
        buttonUrl = json.str("buttonUrl"),
        showQr = json.bool("showQr") != false, // default true
        showOnDesktop = true,
    )
}

private fun JsonObject.str(key: String): String =
    (this[key] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()

/**
 * Accepts JSON booleans or the exact strings "true" and "false"; anything else, such as "yes",
 * gives null.
 */
private fun JsonObject.bool(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.let { it.booleanOrNull ?: it.contentOrNull?.toBooleanStrictOrNull() }

/** The poster window. */
@Composable
fun AppPosterDialog(poster: AppPosterData, onDismiss: () -> Unit) {
    // Keyed on the URL, so a new image resets the state; the card shows no banner while the image
    // loads or after a failed load.
    val banner = remember(poster.imageUrl) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(poster.imageUrl) { banner.value = loadRemoteBitmap(poster.imageUrl) }
    // QR only when enabled and there's a link to point it at.
    val qr = remember(poster.buttonUrl, poster.showQr) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(poster.buttonUrl, poster.showQr) {
        qr.value = if (poster.showQr && poster.buttonUrl.isNotBlank()) {
            val enc = URLEncoder.encode(poster.buttonUrl, StandardCharsets.UTF_8)
            loadRemoteBitmap("https://api.qrserver.com/v1/create-qr-code/?size=220x220&data=$enc")
        } else null
    }

    // Both the outside dismiss and the content's button mark the poster seen before handing
    // control back.
    Dialog(onDismissRequest = {
        markDesktopPosterSeen(poster.id)
        onDismiss()
    }) {
        Card(
            modifier = Modifier.widthIn(min = 420.dp, max = 560.dp),
            shape = RoundedCornerShape(16.dp),
            elevation = 12.dp,
        ) {
            AppPosterContent(
                poster = poster,
                onDismiss = {
                    markDesktopPosterSeen(poster.id)
                    onDismiss()
                },
                bannerBitmap = banner.value,
                qrBitmap = qr.value,
            )
        }
    }
}

internal suspend fun loadRemoteBitmap(url: String): ImageBitmap? {
    if (url.isBlank()) return null
    return runCatching {
        // Any download or image decoding error gives null instead of throwing.
        httpClient.get { this.url(url) }.body<ByteArray>().let { loadImageBitmap(ByteArrayInputStream(it)) }
    }.getOrNull()
}
