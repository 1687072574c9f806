package com.example.bellerel.desktop

/**
 * cacheKey is held separately from url.
 */
data class RemoteImage(
    val url: String,
    val cacheKey: String,
)
