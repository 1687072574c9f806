/*
 * Decides whether a newer desktop build exists and drives the dialog that installs it.
 * runDesktopUpdateCheck reads the policy with fetchDesktopUpdatePolicy and turns it into a status
 * with desktopUpdateStatus, using this build's version and the current time. It returns the status
 * only when an update is available. DesktopUpdateDialog shows that status; a forced update has no
 * Later button and ignores outside dismissal. Version order everywhere comes from
 * compareDesktopVersions.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** The version of this build, as the pom names it. */
const val DESKTOP_APP_VERSION = "1.0.0"

/**
 * One day in milliseconds, 86,400,000.
 */
private const val DAY_MS = 24L * 60L * 60L * 1000L

/** The update policy (`/app_updates/desktop`); null when none names a version. Throws when it can't be read. */
suspend fun fetchDesktopUpdatePolicy(authToken: String): DesktopUpdatePolicy? {
    // A missing node reads as JSON null and gives no policy. Network or parse errors are thrown to
    // the caller.
    val json = httpClient.get("$FIREBASE_BASE_URL/app_updates/desktop.json?auth=$authToken&timeout=7s")
        .body<JsonObject?>() ?: return null
    // A field that is missing, not a primitive, JSON null or blank reads as null.
    fun str(key: String) = (json[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
    // Built only so its constructor defaults can fill the fields the node leaves out.
    val defaults = DesktopUpdatePolicy(latestVersion = "")
    // Without latestVersion the whole function returns null, whatever the other fields hold.
    return DesktopUpdatePolicy(
        latestVersion = str("latestVersion") ?: return null,
        minSupportedVersion = str("minSupportedVersion"),
        releaseTimestampMs = (json["releaseTimestampMs"] as? JsonPrimitive)?.longOrNull,
        forceAfterDays = (json["forceAfterDays"] as? JsonPrimitive)?.intOrNull ?: defaults.forceAfterDays,
        updateUrl = str("updateUrl") ?: defaults.updateUrl,
        title = str("title") ?: defaults.title,
        message = str("message") ?: defaults.message,
    )
}

/** Compares dotted versions part by part as numbers; a missing part counts as 0. */
fun compareDesktopVersions(a: String, b: String): Int {
    // Parts are split on '.', '-' and '_', and a non-numeric part counts as 0, so "1.2.0-beta"
    // becomes [1, 2, 0, 0].
    val pa = a.split('.', '-', '_').map { it.trim().toIntOrNull() ?: 0 }
    val pb = b.split('.', '-', '_').map { it.trim().toIntOrNull() ?: 0 }
    // The loop runs over the longer list, so "1.2" equals "1.2.0", and "1.10" is greater than
    // "1.9" because 10 > 9.
    for (i in 0 until maxOf(pa.size, pb.size)) {
        val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}

/**
 * An update is available when the policy's version is newer than this one. It is forced when this
 * version is below minSupportedVersion, or once forceAfterDays have passed since the release; until
 * then daysRemainingInGrace counts the days left (null without a release time).
 */
fun desktopUpdateStatus(policy: DesktopUpdatePolicy, currentVersion: String, nowMs: Long): DesktopUpdateStatus {
    // Only a strictly newer version counts; an equal or older latestVersion means nothing is
    // offered or forced.
    val available = compareDesktopVersions(policy.latestVersion, currentVersion) > 0
    if (!available) return DesktopUpdateStatus(policy, false, false, null)
    // A missing minimum compares as not below.
    val belowMinimum = policy.minSupportedVersion?.let { compareDesktopVersions(currentVersion, it) < 0 } == true
    // No release time means no grace end, so time alone never forces the update.
    val graceEndMs = policy.releaseTimestampMs?.let { it + policy.forceAfterDays * DAY_MS }
    val graceOver = graceEndMs != null && nowMs >= graceEndMs
    // This is a ceiling division, so any partial day counts as a whole one: 1.5 days left gives
    // (1.5 + 1 day − 1ms) / 1 day = 2.
    val daysLeft = graceEndMs?.let { if (graceOver) 0 else ((it - nowMs + DAY_MS - 1) / DAY_MS).toInt() }
    return DesktopUpdateStatus(policy, true, belowMinimum || graceOver, daysLeft)
}

/** The update dialog: download and install, or Later while the update is not forced. */
@Composable
internal fun DesktopUpdateDialog(status: DesktopUpdateStatus, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf<Float?>(null) }
    val note = remember { mutableStateOf("") }
    val policy = status.policy
    AlertDialog(
        onDismissRequest = { if (!status.isForceRequired && !busy.value) onDismiss() },
        title = { Text(policy.title) },
        text = {
            Column {
                Text(policy.message)
                Spacer(Modifier.height(8.dp))
                Text("Installed: $DESKTOP_APP_VERSION   Latest: ${policy.latestVersion}")
                when {
                    status.isForceRequired -> Text("This update is required to keep using the app.")
                    status.daysRemainingInGrace != null -> Text("Required in ${status.daysRemainingInGrace} day(s).")
                }
                if (busy.value) {
                    Spacer(Modifier.height(8.dp))
                    val p = progress.value
                    // The bar shows exact progress once the download reports a total size, and is
                    // indeterminate otherwise.
                    if (p != null) LinearProgressIndicator(progress = p) else LinearProgressIndicator()
                }
                if (note.value.isNotBlank()) Text(note.value)
            }
        },
        confirmButton = {
            Button(enabled = !busy.value, onClick = {
                if (!DesktopAutoUpdate.isInstallerUrl(policy.updateUrl)) {
                    // A link that is not an installer is only opened in the browser; the dialog
                    // stays open and busy is left unset.
                    openInBrowser(policy.updateUrl)
                    return@Button
                }
                busy.value = true
                note.value = "Downloading…"
                scope.launch {
                    runCatching {
                        // An installer already downloaded for this version is reused before any
                        // new download starts.
                        val installer = DesktopAutoUpdate.findDownloadedInstaller(policy.latestVersion)
                            ?: DesktopAutoUpdate.downloadInstaller(policy.updateUrl, policy.latestVersion) { done, total ->
                                progress.value = if (total > 0) done.toFloat() / total else null
                            }
                        note.value = "Installing ${installer.name}…"
                        withContext(Dispatchers.IO) { DesktopAutoUpdate.installAndRestart(installer) }
                    }.onFailure { note.value = "Update failed: ${it.message}" }
                    // Cleared after both success and failure, which enables the buttons again if
                    // installAndRestart returns.
                    busy.value = false
                }
            }) { Text("Update now") }
        },
        dismissButton = {
            if (!status.isForceRequired) TextButton(enabled = !busy.value, onClick = onDismiss) { Text("Later") }
        }
    )
}

/**
 * One update check: the policy against this version. A check the user asked for also reports when
 * there is nothing newer or the policy can't be read.
 */
internal suspend fun runDesktopUpdateCheck(authToken: String, askedByUser: Boolean): DesktopUpdateStatus? {
    // Without a token there is no network call and no message, even when the user asked.
    if (authToken.isBlank()) return null
    // A read failure is reported only to a user who asked; a background check fails silently.
    val policy = runCatching { fetchDesktopUpdatePolicy(authToken) }.getOrElse {
        if (askedByUser) showSwingMessage("Couldn't check for updates: ${it.message}", "Check for Update", javax.swing.JOptionPane.WARNING_MESSAGE)
        return null
    }
    // A missing policy gives a null status, which is handled as "up to date" below.
    val status = policy?.let { desktopUpdateStatus(it, DESKTOP_APP_VERSION, System.currentTimeMillis()) }
    if (status == null || !status.isUpdateAvailable) {
        if (askedByUser) showSwingMessage("You have the latest version ($DESKTOP_APP_VERSION).", "Check for Update", javax.swing.JOptionPane.INFORMATION_MESSAGE)
        return null
    }
    return status
}
