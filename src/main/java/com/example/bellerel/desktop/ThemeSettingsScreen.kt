/*
 * Shows the fixed list of theme colours as clickable cards, each with a swatch, its name and its
 * hex code. Clicking a card persists the colour with saveDesktopTheme and writes it into the
 * shared selectedThemeHex state, which the caller owns, so the choice takes effect without leaving
 * the screen. The current choice is found by comparing hex strings without regard to case, and it
 * is marked by higher elevation and a check icon.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The entries appear in this order. The first reuses DEFAULT_THEME_HEX, so the default colour is
 * always offered, under the label "Blue".
 */
internal val themeOptions = listOf(
    ThemeOption("Blue", DEFAULT_THEME_HEX),
    ThemeOption("Indigo", "#283593"),
    ThemeOption("Teal", "#00695C"),
    ThemeOption("Green", "#2E7D32"),
    ThemeOption("Purple", "#6A1B9A"),
    ThemeOption("Red", "#C62828"),
    ThemeOption("Orange", "#EF6C00"),
    ThemeOption("Brown", "#4E342E"),
    ThemeOption("Blue Grey", "#37474F"),
)

/** The theme colours; a pick is saved and applied at once through selectedThemeHex. */
@Composable
internal fun ThemeSettingsScreen(selectedThemeHex: MutableState<String>, onBack: () -> Unit) {
    ScreenFrame("Theme Settings", onBack) {
        // The list is capped at 560dp wide so the cards don't stretch across a wide window.
        LazyColumn(Modifier.widthIn(max = 560.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(themeOptions) { option ->
                val selected = option.colorHex.equals(selectedThemeHex.value, ignoreCase = true)
                // The selection check ignores case, so a stored "#00695c" still marks the
                // "#00695C" Teal card.
                Card(
                    modifier = Modifier.fillMaxWidth().clickable {
                        // The colour is saved before the state is set, so the choice is on disk by
                        // the time the UI recolours.
                        saveDesktopTheme(option.colorHex)
                        selectedThemeHex.value = option.colorHex
                    },
                    elevation = if (selected) 6.dp else 1.dp
                ) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The swatch colour comes from parseThemeColor applied to the same hex
                        // string that gets saved.
                        Box(Modifier.size(32.dp).background(parseThemeColor(option.colorHex), CircleShape))
                        Spacer(Modifier.width(16.dp))
                        Text(option.name, style = MaterialTheme.typography.subtitle1, modifier = Modifier.weight(1f))
                        Text(option.colorHex, style = MaterialTheme.typography.caption)
                        // Only the card whose hex matches the current value gets the check icon.
                        if (selected) {
                            Spacer(Modifier.width(12.dp))
                            Icon(Icons.Default.Check, contentDescription = "Selected", tint = MaterialTheme.colors.primary)
                        }
                    }
                }
            }
        }
    }
}
