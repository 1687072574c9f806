/*
 * Checks how the academic session text is validated and chosen, and that the chosen session
 * prefixes the school's data path.
 */
package com.example.bellerel.desktop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.time.LocalDate

class SessionPathsTest {
    @Test
    fun sessionTextMustBeFourDigitsHyphenTwo() {
        assertEquals("2027-28", normalizeAcademicSession(" 2027-28 "))
        assertNull(normalizeAcademicSession("2027-2028"))
        assertNull(normalizeAcademicSession(null))
    }

    @Test
    fun savedSessionWinsOverDateAndFeedsEveryPath() {
        useFreshHome()
        val now = LocalDate.now()
        // A session starts in April, and in 2026 at the earliest. The end year is written with two
        // digits, so a start of 2099 would give 2099-00.
        val start = maxOf(if (now.monthValue >= 4) now.year else now.year - 1, 2026)
        assertEquals("$start-%02d".format((start + 1) % 100), selectedAcademicSession())

        // A valid saved session wins over the one worked out from the date.
        desktopConfig.setProperty("academic.session", "2030-31")
        assertEquals("2030-31", selectedAcademicSession())
        assertEquals("school-9/2030-31", schoolSessionBasePath("school-9"))
        // An invalid saved value is ignored, and the session falls back to the date.
        desktopConfig.setProperty("academic.session", "garbage")
        assertEquals("$start-%02d".format((start + 1) % 100), selectedAcademicSession())
    }
}
