package com.example.bellerel.desktop

/**
 * The body is empty, so calling this changes no state whatever progress is passed.
 */
private suspend fun generateEmbeddingReady(progress: Int) {
    // Progress updates are ignored
}
