package com.example.bellerel.desktop

/**
 * The Fees Management search-by choices; label holds each filter's display text.
 */
internal enum class FeesSearchFilter(val label: String) {
    StudentName("Student Name"),
    FatherName("Father Name"),
    SrNo("SR No"),
    MobileNo("Mobile No")
}
