/*
 * Renders the Logout drawer entry. Each composition builds its item data and passes it to
 * DrawerItem with a remembered handler that calls onLogout and then onClose.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/**
 * Content component for the "Logout" drawer item
 */
class LogoutItem(
    private val onLogout: () -> Unit,
    private val onClose: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // This entry uses its own ARGB color literal rather than Color.Gray, and an auto-mirrored
        // icon that flips in right-to-left layouts.
        val data =
            DashboardItemData(
                "Logout",
                Icons.AutoMirrored.Filled.ExitToApp,
                Color(0xFFC62828),
                Screen.Dashboard
            )
        // The handler is recreated only when onLogout or onClose changes.
        DrawerItem(
            item = data,
            onClick = remember(onLogout, onClose) { { onLogout(); onClose() } }
        )
    }
}
