/*
 * Draws the status icon for the current recognition text. Text containing "..." gets a purple face
 * icon; any other text, including an empty string, gets a green check circle. The icon reads
 * recName.value, so it recomposes whenever that state changes.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Face
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal data class StaffFaceTabRecognitionIcon(
    val recName: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // A null contentDescription means accessibility services skip the icon.
        Icon(
            imageVector = if (recName.value.contains("...")) Icons.Default.Face else Icons.Default.CheckCircle,
            contentDescription = null,
            modifier = Modifier.padding(10.dp),
            tint = if (recName.value.contains("...")) Color(0xFF6200EE) else Color(0xFF4CAF50)
        )
    }
}
