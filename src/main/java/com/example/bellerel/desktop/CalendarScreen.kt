/*
 * Shows one month as a Sunday-first grid of days, marks the days that have a saved holiday, and
 * lets the user pick a day to save, change or delete its holiday description. All state is
 * remembered inside CalendarScreen: the month on show, the picked day key, the description being
 * edited, the loading and error flags, the map of holiday descriptions keyed by dd-MM-yyyy
 * strings, and the id of the node that holds them. When the screen opens, the node id is resolved
 * first and loadHolidays is then called with it and the map. Grid cells and rows of the side list
 * both select a day through onDateClick, and the Save and Delete buttons hand the shared state
 * holders to request functions launched in the screen's coroutine scope.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.launch

/** Holiday keys are the report's day keys: dd-MM-yyyy. */
private val holidayKeyFormat = DateTimeFormatter.ofPattern("dd-MM-yyyy", Locale.US)

/** Calendar: the month's days; a picked day is saved as a holiday with its description, or deleted. */
@Composable
internal fun CalendarScreen(schoolId: String, authToken: String, onBack: () -> Unit) {
    // The scope belongs to this composition, so the save and delete requests launched in it are
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val shownMonth = remember { mutableStateOf(YearMonth.now()) }
    // An empty key means no day is picked; the header text and the Save button both test for this
    // with isBlank.
    val selectedDate = remember { mutableStateOf("") }
    val holidayDescription = remember { mutableStateOf("") }
    val errorText = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    // A day is a holiday exactly when its dd-MM-yyyy key is in this map; the value is its
    // description.
    val holidays = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Stays empty until the school node is resolved, and stays empty if that fails.
    val holidaysNodeId = remember { mutableStateOf("") }
    // Picking a day copies its saved description into the field, or an empty one when the day has
    // none, and clears any earlier error. Picking 05-03-2025 with a saved "Sports day" therefore
    // puts "Sports day" into the field for editing.
    val onDateClick: (String) -> Unit = { key ->
        selectedDate.value = key
        holidayDescription.value = holidays.value[key].orEmpty()
        errorText.value = ""
    }

    // Keyed on school and token, so the effect restarts when either changes and the earlier run is
    // cancelled.
    LaunchedEffect(schoolId, authToken) {
        // On failure the error text gets the exception's message and the node id falls back to
        // empty. loadHolidays is called afterwards in both cases.
        holidaysNodeId.value = runCatching { resolveSchoolProfileNodeId(authToken, schoolId) }
            .onFailure { errorText.value = it.message ?: "No school." }.getOrDefault("")
        loadHolidays(scope, authToken, isLoading, errorText, holidaysNodeId, holidays)
    }

    ScreenFrame("Calendar", onBack) {
        Row {
            // Seven 52dp cells give 364dp, so the month header, the weekday row and every week row
            // share one width.
            Column(Modifier.width(52.dp * 7)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // YearMonth arithmetic rolls the year, so January 2025 goes back to December
                    // 2024. The picked day and the holiday map are not reset when the month
                    // changes.
                    IconButton(onClick = { shownMonth.value = shownMonth.value.minusMonths(1) }) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous month")
                    }
                    val month = shownMonth.value
                    Text(
                        "${month.month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${month.year}",
                        style = MaterialTheme.typography.h6,
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = { shownMonth.value = shownMonth.value.plusMonths(1) }) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next month")
                    }
                }
                // DayOfWeek.entries runs from Monday to Sunday, so moving Sunday to the front
                // gives Sun, Mon … Sat, which matches the leading-blank count below.
                val weekDays = listOf(DayOfWeek.SUNDAY) + DayOfWeek.entries.filter { it != DayOfWeek.SUNDAY }
                Row {
                    weekDays.forEach { day ->
                        Box(Modifier.size(52.dp, 28.dp), contentAlignment = Alignment.Center) {
                            Text(day.getDisplayName(TextStyle.SHORT, Locale.getDefault()), fontWeight = FontWeight.Bold)
                        }
                    }
                }
                val first = shownMonth.value.atDay(1)
                // DayOfWeek.value is 1 for Monday up to 7 for Sunday, and % 7 maps Sunday to 0.
                // This is the number of blank cells before the 1st: a month that starts on a
                // Wednesday (3) gets three blanks, for Sun, Mon and Tue.
                val leading = first.dayOfWeek.value % 7
                // Null cells pad the first week and each day of the month follows. The list is not
                // padded at the end, so the last week row can hold fewer than seven boxes.
                val cells = List(leading) { null } + (1..shownMonth.value.lengthOfMonth()).map { first.withDayOfMonth(it) }
                // A 31-day month that starts on a Saturday has 6 + 31 = 37 cells, which gives six
                // rows, the last with two days.
                cells.chunked(7).forEach { week ->
                    Row {
                        week.forEach { date ->
                            Box(Modifier.size(52.dp).padding(3.dp), contentAlignment = Alignment.Center) {
                                // A null cell still takes a full 52dp box, which keeps the real
                                // days under their weekday columns.
                                if (date != null) {
                                    // This uses the same format as the map keys and selectedDate,
                                    // so holiday and selection checks are plain string
                                    // comparisons.
                                    val dateKey = date.format(holidayKeyFormat)
                                    val isHoliday = dateKey in holidays.value
                                    val shape = RoundedCornerShape(6.dp)
                                    // The light blue fill marks a holiday, and the thicker
                                    // primary-colour border marks the picked day; both can apply
                                    // to one day.
                                    Box(
                                        Modifier.size(46.dp)
                                            .background(if (isHoliday) Color(0xFF2196F3).copy(alpha = 0.15f) else Color.Transparent, shape)
                                            .border(
                                                if (dateKey == selectedDate.value) BorderStroke(2.dp, MaterialTheme.colors.primary)
                                                else BorderStroke(1.dp, Color(0xFFEEEEEE)),
                                                shape
                                            )
                                            .clickable(onClick = DateClickAction(onDateClick, dateKey)),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // The holiday colour is checked before the Sunday red, so
                                        // a Sunday holiday is drawn in blue.
                                        Text(
                                            "${date.dayOfMonth}",
                                            color = when {
                                                isHoliday -> Color(0xFF1565C0)
                                                date.dayOfWeek == DayOfWeek.SUNDAY -> Color(0xFFC62828)
                                                else -> Color.Unspecified
                                            },
                                            fontWeight = if (isHoliday) FontWeight.Bold else FontWeight.Normal
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.width(24.dp))
            // The form and list column takes whatever width the fixed-width grid leaves.
            Column(Modifier.weight(1f)) {
                Text(
                    if (selectedDate.value.isBlank()) "Pick a date" else "Selected: ${selectedDate.value}",
                    style = MaterialTheme.typography.subtitle1
                )
                Spacer(Modifier.height(8.dp))
                // Typing here only changes local state; nothing is stored until Save is pressed.
                OutlinedTextField(
                    value = holidayDescription.value,
                    onValueChange = { holidayDescription.value = it },
                    label = { Text("Holiday description") },
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Save needs a picked day and no request in flight; a blank description does
                    // not disable it.
                    Button(
                        enabled = selectedDate.value.isNotBlank() && !isLoading.value,
                        onClick = {
                            errorText.value = ""
                            scope.launch {
                                // The state holders themselves are passed rather than their
                                // values, so the request works on the screen's live node id,
                                // selection, description, error, loading flag and map.
                                saveHolidayRequest(authToken, holidaysNodeId, selectedDate, holidayDescription, errorText, scope, isLoading, holidays)
                            }
                        }
                    ) { Text("Save holiday") }
                    // Delete is offered only when the picked day already has a saved holiday.
                    OutlinedButton(
                        enabled = selectedDate.value in holidays.value && !isLoading.value,
                        onClick = {
                            errorText.value = ""
                            scope.launch {
                                deleteHolidayRequest(authToken, holidaysNodeId, selectedDate, errorText, scope, isLoading, holidays, holidayDescription)
                            }
                        }
                    ) { Text("Delete") }
                    if (isLoading.value) CircularProgressIndicator(Modifier.size(24.dp))
                }
                if (errorText.value.isNotBlank()) Text(errorText.value, Modifier.padding(top = 8.dp), color = MaterialTheme.colors.error)
                Spacer(Modifier.height(16.dp))
                Text("Holidays this month", style = MaterialTheme.typography.subtitle1)
                // Keys that do not parse as dd-MM-yyyy are dropped, and only dates in the shown
                // month are kept. The rest are sorted as LocalDate values, which puts 02-03 before
                // 15-03 by date rather than by string.
                val monthHolidays = holidays.value.mapNotNull { (key, description) ->
                    runCatching { LocalDate.parse(key, holidayKeyFormat) }.getOrNull()
                        ?.takeIf { YearMonth.from(it) == shownMonth.value }?.let { it to description }
                }.sortedBy { it.first }
                LazyColumn {
                    // Clicking a row selects that day exactly as clicking it in the grid would,
                    // loading its description into the field.
                    items(monthHolidays) { (date, description) ->
                        Text(
                            "${date.format(holidayKeyFormat)}  $description",
                            Modifier.padding(vertical = 4.dp).clickable(onClick = DateClickAction(onDateClick, date.format(holidayKeyFormat)))
                        )
                    }
                }
            }
        }
    }
}
