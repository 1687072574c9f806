/*
 * Update settings where only latestVersion is required; other fields default, for example forcing
 * after 3 days.
 */
package com.example.bellerel.desktop

data class DesktopUpdatePolicy(
    val latestVersion: String,
    val minSupportedVersion: String? = null,
    val releaseTimestampMs: Long? = null,
    val forceAfterDays: Int = 3,
    val updateUrl: String = "https://updates.example",
    val title: String = "Update Available",
    val message: String = "A new version is available.",
)
