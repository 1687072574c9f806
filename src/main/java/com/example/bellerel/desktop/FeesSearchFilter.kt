package com.example.bellerel.desktop

/**
 * Private to this file; label holds each filter's display text.
 */
private enum class FeesSearchFilter(val label: String) {
    StudentName("Student Name"),
    FatherName("Father Name"),
    SrNo("SR No"),
    MobileNo("Mobile No")
}
