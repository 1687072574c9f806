/*
 * Renders the Check for Update drawer entry. Each composition builds its item data and passes it
 * to DrawerItem with a remembered click handler.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/**
 * Content component for the "Check for Update" drawer item
 */
class CheckForUpdateItem(
    private val onCheckForUpdate: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val data =
            DashboardItemData(
                "Check for Update",
                Icons.Default.SystemUpdate,
                Color.Gray,
                Screen.Dashboard
            )
        // This handler takes no close callback, so a click runs only onCheckForUpdate. The wrapper
        // lambda is kept across recompositions until that callback changes.
        DrawerItem(
            item = data,
            onClick = remember(onCheckForUpdate) { { onCheckForUpdate() } }
        )
    }
}
