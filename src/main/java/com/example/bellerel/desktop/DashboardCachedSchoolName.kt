/*
 * Passes the school id to loadCachedSchoolName and returns its nullable name.
 */
package com.example.bellerel.desktop

internal suspend fun dashboardCachedSchoolName(schoolId: String): String? {
    return loadCachedSchoolName(schoolId)
}
