/*
 * Enumerates features gated by license, each with a human-readable label.
 */
package com.example.bellerel.desktop

internal enum class LicenseFeature(val label: String) {
    NewsFeed("News Feed"),
    BulkMessage("Bulk Message"),
    BulkStudentUpload("Bulk Student Upload"),
    StaffManagement("Staff Management"),
    AdmitCard("Admit Card"),
    IdCard("ID Card"),
}
