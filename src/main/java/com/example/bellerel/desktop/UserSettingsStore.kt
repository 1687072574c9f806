package com.example.bellerel.desktop

import java.io.File

private fun settingsFile(): File = File(System.getProperty("user.home"), ".eschool_rpg_settings.json")

/** Null when nothing is saved or the file can't be read. */
fun loadSettings(): UserSettings? = runCatching {
    val file = settingsFile()
    if (!file.isFile) null else jsonConfig.decodeFromString(UserSettings.serializer(), file.readText())
}.getOrNull()

fun saveSettings(settings: UserSettings) {
    settingsFile().writeText(jsonConfig.encodeToString(UserSettings.serializer(), settings))
}

fun clearSettings() {
    settingsFile().delete()
}

fun isLoggedInSessionValid(settings: UserSettings?): Boolean =
    settings != null && settings.isLoggedIn && settings.schoolId.isNotBlank() && settings.authToken.isNotBlank()

fun updateGoogleDriveAccess(enabled: Boolean) {
    val saved = loadSettings() ?: return
    saveSettings(saved.copy(googleDriveAccess = enabled))
}

fun isGoogleDriveAccessEnabled(): Boolean = loadSettings()?.googleDriveAccess == true

suspend fun loadCachedSchoolName(schoolId: String): String? =
    desktopConfig.getProperty("school.name.$schoolId")

suspend fun saveCachedSchoolName(schoolId: String, name: String) {
    desktopConfig.setProperty("school.name.$schoolId", name)
}

/**
 * The node that holds a school's school_profile: the school's own node, as every reader of
 * {schoolId}/school_profile has it.
 */
suspend fun resolveSchoolProfileNodeId(authToken: String, schoolId: String): String {
    require(schoolId.isNotBlank()) { "No school id" }
    return schoolId
}
