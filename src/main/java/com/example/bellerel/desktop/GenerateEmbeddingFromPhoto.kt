package com.example.bellerel.desktop

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The face embedding of one photo, made as the bulk upload makes it (FaceEmbedSession), with the
 * face model fetched first when missing. Throws when the model is not ready or the photo gives none.
 */
suspend fun generateEmbeddingFromPhoto(photo: File): FloatArray = withContext(Dispatchers.IO) {
    if (!FaceModelDownloadManager.ensureReady()) {
        error(FaceModelDownloadManager.lastError ?: "Face model is not ready.")
    }
    val session = FaceEmbedSession.openOrNull() ?: error("Face recognition session could not start.")
    session.use { it.embed(photo) } ?: error("No face could be read from ${photo.name}.")
}
