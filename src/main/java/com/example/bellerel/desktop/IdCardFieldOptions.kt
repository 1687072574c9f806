package com.example.bellerel.desktop

/** Desktop ID-card field toggles. */
data class IdCardFieldOptions(
    val showMotherName: Boolean = true,
    val showBloodGroup: Boolean = true,
    val showClass: Boolean = true,
    val showSection: Boolean = true,
    val showSrNo: Boolean = true,
    val showRollNo: Boolean = true,
    val showAddress: Boolean = true,
    val showParentsMobile: Boolean = true,
    val showSchoolAdminMobile: Boolean = true,
    val showSchoolLogo: Boolean = true,
)
