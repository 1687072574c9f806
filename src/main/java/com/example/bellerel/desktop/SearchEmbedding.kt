package com.example.bellerel.desktop

import java.io.File

/**
 * Вычисляет вектор лица по выбранной фотографии.
 */
suspend fun searchEmbedding(picked: File): FloatArray {
    // Suspends until generateEmbeddingFromPhoto returns the vector for the picked file.
    return generateEmbeddingFromPhoto(picked)
}
