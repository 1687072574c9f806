/*
 * Stores the name for schoolId by delegating to saveCachedSchoolName.
 */
package com.example.bellerel.desktop

internal suspend fun saveDashboardSchoolName(schoolId: String, name: String) {
    saveCachedSchoolName(schoolId, name)
}
