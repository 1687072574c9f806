/*
 * Keeps the admit card print toggles in the per-user Java Preferences store, under the node
 * "com.example.bellerel.admit_card_settings". load builds an AdmitCardPrintOptions from nine
 * boolean keys and falls back to a fixed default for each key that is absent. save writes the same
 * nine keys back, then flushes. Callers are expected to load, change the options, then save.
 */
package com.example.bellerel.desktop

import java.util.prefs.Preferences

/** Remembers admit card print toggles ([java.util.prefs.Preferences]). */
object AdmitCardPrintSettings {
    const val PREFS_NAME = "admit_card_settings"

    const val KEY_TIME_24_HOUR = "time_24_hour"
    const val KEY_SHOW_MOTHER_NAME = "show_mother_name"
    const val KEY_SHOW_FATHER_NAME = "show_father_name"
    const val KEY_SHOW_SECTION = "show_section"
    const val KEY_SHOW_CLASS = "show_class"
    const val KEY_SHOW_ROLL_NUMBER = "show_roll_number"
    const val KEY_SHOW_SR_NO = "show_sr_no"
    const val KEY_SHOW_DOB = "show_dob"
    const val KEY_SHOW_STUDENT_PHOTO = "show_student_photo"

    /**
     * This getter resolves the node again on every access, and Preferences.node creates the node
     * if it does not exist yet, so load and save work on a fresh profile.
     */
    private val prefs: Preferences
        get() = Preferences.userRoot().node("com.example.bellerel.admit_card_settings")

    fun load(): AdmitCardPrintOptions {
        // With nothing stored, 24-hour time and the mother's name are off and the other seven
        // fields are on.
        return AdmitCardPrintOptions(
            time24Hour = prefs.getBoolean(KEY_TIME_24_HOUR, false),
            showMotherName = prefs.getBoolean(KEY_SHOW_MOTHER_NAME, false),
            showFatherName = prefs.getBoolean(KEY_SHOW_FATHER_NAME, true),
            showSection = prefs.getBoolean(KEY_SHOW_SECTION, true),
            showClass = prefs.getBoolean(KEY_SHOW_CLASS, true),
            showRollNumber = prefs.getBoolean(KEY_SHOW_ROLL_NUMBER, true),
            showSrNo = prefs.getBoolean(KEY_SHOW_SR_NO, true),
            showDob = prefs.getBoolean(KEY_SHOW_DOB, true),
            showStudentPhoto = prefs.getBoolean(KEY_SHOW_STUDENT_PHOTO, true),
        )
    }

    fun save(options: AdmitCardPrintOptions) {
        prefs.putBoolean(KEY_TIME_24_HOUR, options.time24Hour)
        prefs.putBoolean(KEY_SHOW_MOTHER_NAME, options.showMotherName)
        prefs.putBoolean(KEY_SHOW_FATHER_NAME, options.showFatherName)
        prefs.putBoolean(KEY_SHOW_SECTION, options.showSection)
        prefs.putBoolean(KEY_SHOW_CLASS, options.showClass)
        prefs.putBoolean(KEY_SHOW_ROLL_NUMBER, options.showRollNumber)
        prefs.putBoolean(KEY_SHOW_SR_NO, options.showSrNo)
        prefs.putBoolean(KEY_SHOW_DOB, options.showDob)
        prefs.putBoolean(KEY_SHOW_STUDENT_PHOTO, options.showStudentPhoto)
        // runCatching swallows any flush failure, such as a BackingStoreException, so save never
        // throws from the flush.
        runCatching { prefs.flush() }
    }
}
