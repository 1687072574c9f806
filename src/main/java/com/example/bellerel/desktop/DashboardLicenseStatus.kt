/*
 * Returns fetchSchoolLicenseStatus for the school and token, passing any null through.
 */
package com.example.bellerel.desktop

internal suspend fun dashboardLicenseStatus(schoolId: String, authToken: String): Boolean? {
    return fetchSchoolLicenseStatus(schoolId, authToken)
}
