package com.example.bellerel.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun StudentDataSync.countStudentsPreferLocal(
    schoolId: String,
    authToken: String
): Int = withContext(Dispatchers.IO) {
    if (schoolId.isBlank()) return@withContext 0
    val local = loadAllLocalStudents(schoolId)
    // A non-empty local cache is trusted as complete, and the server is never asked, even if it
    // holds more students.
    if (local.isNotEmpty()) return@withContext local.size
    // Without a token the remote count cannot be made, so zero is reported.
    if (authToken.isBlank()) return@withContext 0
    listClassSectionsShallow(schoolId, authToken).sumOf { key ->
        listSectionSrKeys(schoolId, key.className, key.section, authToken).size
    }
}
