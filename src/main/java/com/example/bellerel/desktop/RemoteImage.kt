package com.example.bellerel.desktop

/**
 * Private to this file; cacheKey is held separately from url.
 */
private data class RemoteImage(
    val url: String,
    val cacheKey: String,
)
