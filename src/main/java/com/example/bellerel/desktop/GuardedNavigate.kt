package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

/** The licensed feature behind a screen, if any. */
internal fun licenseFeatureOf(screen: Screen): LicenseFeature? = when (screen) {
    Screen.NewsFeed -> LicenseFeature.NewsFeed
    Screen.BulkMessage -> LicenseFeature.BulkMessage
    Screen.TeacherManagement -> LicenseFeature.StaffManagement
    Screen.AdmitCard -> LicenseFeature.AdmitCard
    Screen.IdCard -> LicenseFeature.IdCard
    else -> null
}

/** Whether staff with these permissions may open the screen; screens without a flag are the admin's. */
internal fun staffMayOpen(screen: Screen, permissions: StaffPermissions): Boolean = when (screen) {
    Screen.Dashboard -> true
    Screen.StudentList -> permissions.view_student
    Screen.AddStudent -> permissions.add_student
    Screen.Attendance -> permissions.mark_attendance
    Screen.ExamSchedule -> permissions.exam_schedule
    Screen.Result -> permissions.upload_result
    Screen.NewsFeed -> permissions.view_news_feed
    Screen.Reports -> permissions.view_attendance_report
    Screen.BulkMessage -> permissions.bulk_message || permissions.send_absent_student_message
    Screen.BulkImageUploader -> permissions.bulk_photo
    else -> false
}

/**
 * Opens target when the gate lets it through: while the school profile is mandatory only School
 * Profile opens, staff need the screen's permission, and a licensed feature needs an active licence.
 * Otherwise the screen stays and the reason is returned.
 */
internal suspend fun guardedNavigate(
    target: Screen,
    currentScreen: MutableState<Screen>,
    role: UserRole,
    permissions: StaffPermissions,
    mandatorySchoolProfile: Boolean,
    schoolId: String,
    authToken: String,
): String? {
    if (mandatorySchoolProfile && target != Screen.SchoolProfile) {
        return "Please complete the School Profile first."
    }
    if (role != UserRole.Admin && !staffMayOpen(target, permissions)) {
        return "You don't have permission to open this screen. Ask your school admin."
    }
    val feature = licenseFeatureOf(target)
    if (feature != null) {
        when (dashboardLicenseStatus(schoolId, authToken)) {
            true -> Unit
            false -> return "${feature.label} needs an active licence."
            null -> return "Couldn't check the licence for ${feature.label}. Check the connection and retry."
        }
    }
    currentScreen.value = target
    return null
}
