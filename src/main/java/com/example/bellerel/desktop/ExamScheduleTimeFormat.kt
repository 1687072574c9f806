/*
 * Turns free-text exam times into one clock layout for display, migration checks and comparison.
 * Every public entry point goes through formatClock, which splits an optional range at the first
 * separator. Each piece then passes through normalizeAmPm, parseClock and clock. Parsing and
 * reading back both use UTC, so the parsed hour and minute come back unchanged. If any piece fails
 * to parse, the original string is returned rather than an empty one.
 */
package com.example.bellerel.desktop

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Normalizes exam schedule time strings (e.g. "4:25pm", "10:00am to 12:00pm")
 * to uniform clock format: "04:25 PM", "10:00 AM - 12:00 PM".
 */
object ExamScheduleTimeFormat {
    /**
     * Matches "to", an en or em dash, a slash or a hyphen, with any spaces around it.
     */
    private val rangeSplit = Regex("(?i)\\s*(?:to|[\u2013\u2014/]|-)\\s*")
    private val utc = TimeZone.getTimeZone("UTC")

    /**
     * Patterns are tried in order, and the first one that consumes the whole string wins.
     */
    private val patterns12h =
        arrayOf(
            "h:mm:ss a",
            "hh:mm:ss a",
            "h:mm a",
            "hh:mm a",
        )

    private val patterns24h =
        arrayOf(
            "H:mm:ss",
            "HH:mm:ss",
            "H:mm",
            "HH:mm",
        )

    fun format(raw: String?): String = formatClock(raw, use24Hour = false)

    /** 24-hour display, e.g. "16:25" or "10:00 - 12:00". */
    fun format24Hour(raw: String?): String = formatClock(raw, use24Hour = true)

    /**
     * Builds a 12-hour clock string from an hour of day and minute.
     * Example: 17:08 -> "05:08 PM".
     */
    fun formatFromPicker(
        hourOfDay: Int,
        minute: Int,
    ): String {
        // The calendar is lenient, so out-of-range fields roll over; for example, minute 60
        // carries into the next hour before it is read back.
        val cal =
            Calendar.getInstance(utc, Locale.US).apply {
                set(Calendar.HOUR_OF_DAY, hourOfDay)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
        return clock(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), use24Hour = false)
    }

    /**
     * Returns true only when the stored value parses and its formatted form differs, as "4:25pm"
     * becoming "04:25 PM". Unparseable text formats to itself, so it is never flagged.
     */
    fun needsMigration(stored: String?): Boolean {
        if (stored.isNullOrEmpty()) return false
        val formatted = format(stored)
        return formatted.isNotEmpty() && formatted != stored
    }

    fun sameClock(
        left: String?,
        right: String?,
    ): Boolean {
        val a = left?.trim().orEmpty()
        val b = right?.trim().orEmpty()
        // Two blanks count as equal, but a blank never matches a non-blank value.
        if (a.isEmpty() && b.isEmpty()) return true
        if (a.isEmpty() || b.isEmpty()) return false
        if (a.equals(b, ignoreCase = true)) return true
        // Compares normalised forms, so "4:25pm" and "04:25 PM" count as the same clock.
        val fa = format(a)
        val fb = format(b)
        return fa.isNotEmpty() && fa == fb
    }

    fun displayOrDash(raw: String?): String = format(raw).ifEmpty { "-" }

    private fun formatClock(
        raw: String?,
        use24Hour: Boolean,
    ): String {
        if (raw == null) return ""
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return ""

        val parts = trimmed.split(rangeSplit, limit = 2)
        // Both halves must contain a digit before the text is treated as a range.
        if (parts.size == 2 &&
            parts[0].any(Char::isDigit) &&
            parts[1].any(Char::isDigit)
        ) {
            // If either half fails, the whole input is returned as given, not a partly formatted
            // range.
            val start = formatOne(parts[0].trim(), use24Hour) ?: return raw
            val end = formatOne(parts[1].trim(), use24Hour) ?: return raw
            return "$start - $end"
        }

        return formatOne(trimmed, use24Hour) ?: raw
    }

    private fun formatOne(
        raw: String,
        use24Hour: Boolean,
    ): String? {
        val normalized = normalizeAmPm(raw)
        val parsed = parseClock(normalized) ?: return null
        val cal =
            Calendar.getInstance(utc, Locale.US).apply {
                time = parsed
            }
        return clock(
            hour24 = cal.get(Calendar.HOUR_OF_DAY),
            minute = cal.get(Calendar.MINUTE),
            use24Hour = use24Hour,
        )
    }

    private fun clock(
        hour24: Int,
        minute: Int,
        use24Hour: Boolean = false,
    ): String {
        if (use24Hour) {
            return String.format(Locale.US, "%02d:%02d", hour24, minute)
        }
        // Hours 0 and 12 both show as 12, so hour 0 gives "12:.. AM" and hour 17 gives "05:.. PM".
        val hour12 = if (hour24 % 12 == 0) 12 else hour24 % 12
        val meridiem = if (hour24 < 12) "AM" else "PM"
        return String.format(Locale.US, "%02d:%02d %s", hour12, minute, meridiem)
    }

    private fun normalizeAmPm(raw: String): String {
        // Accepts am, a.m., AM and similar forms, with or without a space, so "4:25pm" becomes
        // "4:25 PM".
        return raw
            .trim()
            .replace(Regex("\\s+"), " ")
            .replace(Regex("(?i)\\s*a\\.?m\\.?"), " AM")
            .replace(Regex("(?i)\\s*p\\.?m\\.?"), " PM")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun parseClock(value: String): Date? {
        val upper = value.uppercase(Locale.US)
        // The presence of a marker picks the 12-hour list. Without one, only 24-hour patterns are
        // tried, so "4:25" becomes "04:25 AM".
        val use12Hour = upper.contains("AM") || upper.contains("PM")
        val patterns = if (use12Hour) patterns12h else patterns24h
        for (pattern in patterns) {
            val sdf =
                SimpleDateFormat(pattern, Locale.US).apply {
                    isLenient = false
                    timeZone = utc
                }
            val pos = ParsePosition(0)
            val parsed = sdf.parse(value, pos)
            // Requiring the index to reach the end rejects trailing text, because parse alone
            // stops early and still returns a date.
            if (parsed != null && pos.index == value.length) {
                return parsed
            }
        }
        return null
    }
}
