/*
 * Immutable poster payload holding text, an image and a button link, plus enabled, QR and
 * desktop-visibility flags.
 */
package com.example.bellerel.desktop

data class AppPosterData(
    val id: String,
    val enabled: Boolean,
    val title: String,
    val message: String,
    val imageUrl: String,
    val buttonText: String,
    val buttonUrl: String,
    val showQr: Boolean,
    val showOnDesktop: Boolean
)
