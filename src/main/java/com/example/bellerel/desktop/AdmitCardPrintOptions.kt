/*
 * Groups on/off flags for printing an admit card; every flag defaults to true except the mother's
 * name and 24-hour time.
 */
package com.example.bellerel.desktop

data class AdmitCardPrintOptions(
    val time24Hour: Boolean = false,
    val showMotherName: Boolean = false,
    val showFatherName: Boolean = true,
    val showSection: Boolean = true,
    val showClass: Boolean = true,
    val showRollNumber: Boolean = true,
    val showSrNo: Boolean = true,
    val showDob: Boolean = true,
    val showStudentPhoto: Boolean = true
)
