package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun StudentDataSync.getStudents(
    schoolId: String,
    className: String,
    sectionName: String,
    authToken: String
): List<Student> = withContext(Dispatchers.IO) {
    if (schoolId.isBlank() || className.isBlank() || sectionName.isBlank()) return@withContext emptyList()
    if (!ObjectBox.isReady()) return@withContext emptyList()
    val localList = loadLocalStudents(schoolId, className, sectionName)
    val cacheKey = cacheKey(schoolId, className, sectionName)
    val localWatermark = getLastSync(cacheKey)
    val serverWatermark = fetchServerUpdatedAt(schoolId, authToken)
    // The local cache is current when the server watermark is known and not newer than the last sync
    if (localList.isNotEmpty() && serverWatermark in 1..localWatermark) {
        return@withContext localList.sortedByName()
    }
    try {
        // A full sync runs when nothing was synced before or the cache is empty. Otherwise only
        // changes after the stored watermark are fetched.
        if (localWatermark == 0L || localList.isEmpty()) {
            fullSync(schoolId, className, sectionName, authToken)
        } else {
            incrementalSync(schoolId, className, sectionName, authToken, localWatermark, serverWatermark)
        }
    } catch (e: Exception) {
        // If the sync fails, the stale local list is returned instead of an error.
        return@withContext localList.sortedByName()
    }
    try {
        // Students are reloaded so rows written by the sync are included. If the reload fails, the
        // list from before the sync is used.
        loadLocalStudents(schoolId, className, sectionName).sortedByName()
    } catch (e: Exception) {
        localList.sortedByName()
    }
}
