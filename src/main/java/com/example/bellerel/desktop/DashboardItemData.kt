/*
 * Describes one dashboard tile: its title, icon, colour and the Screen it targets.
 */
package com.example.bellerel.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class DashboardItemData(
    val title: String,
    val icon: ImageVector,
    val color: Color,
    val targetScreen: Screen
)
