/*
 * Holds one ID card's texts, an optional photoDriveId and ordered string-pair rows.
 */
package com.example.bellerel.desktop

data class IdCardPersonInfo(
    val name: String,
    val photoDriveId: String?,
    val badge: String,
    val cardTitle: String,
    val highlight: String,
    val rows: List<Pair<String, String>>,
)
