/*
 * Returns a cached image from localFile when it decodes, else downloads remote.url, caches the
 * bytes in localFile and decodes them, giving null on failure.
 */
package com.example.bellerel.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.loadImageBitmap
import io.ktor.client.request.get
import io.ktor.client.statement.readBytes
import io.ktor.http.HttpStatusCode
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream

suspend fun loadAsyncImageBitmap(localFile: File, remote: RemoteImage): ImageBitmap? {
    if (localFile.exists()) {
        // An unreadable cache file is deleted so the image is downloaded again.
        runCatching { FileInputStream(localFile).use { loadImageBitmap(it) } }
            .onFailure { localFile.delete() }
            .getOrNull()?.let { return it }
    }

    return runCatching {
        val response = httpClient.get(remote.url)
        // A non-OK status returns null from the whole function, leaving the cache file untouched.
        if (response.status != HttpStatusCode.OK) {
            println("Image load failed (${response.status.value}) for: ${remote.url}")
            return null
        }
        val bytes = response.readBytes()
        // Bytes are cached before decoding, so undecodable data is deleted and fetched again on
        // the next call.
        localFile.writeBytes(bytes)
        ByteArrayInputStream(bytes).use { loadImageBitmap(it) }
    }.getOrElse {
        println("Image Cache Error: ${it.message}")
        null
    }
}
