/*
 * Lists the screen identifiers in declaration order, which ordinal and entries follow; Splash
 * comes first.
 */
package com.example.bellerel.desktop

enum class Screen {
    Splash, Login, Dashboard, Overview, StudentList, AddStudent, Attendance, ExamSchedule, Result,
    AdmitCard, IdCard, Reports, TeacherManagement, MessageSettings, ThemeSettings, SchoolProfile,
    TeacherProfile, Settings, BulkMessage, BulkImageUploader, MessageReport, Calendar, NewsFeed, SearchStudent, FeesManagement, SetFees, FeesReports, BusTracker, StaffSalary, SalaryReports
}
