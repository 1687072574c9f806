/*
 * Renders one row of a lazy list of drawer entries by position. The index picks an entry from
 * items, which goes to DrawerItem with a click handler built by DrawerItemClick from the navigate
 * and close callbacks.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Content component for drawer menu items
 */
class DrawerItemsContent(
    private val items: List<DashboardItemData>,
    private val onNavigate: (Screen) -> Unit,
    private val onClose: () -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or this lookup throws
        // IndexOutOfBoundsException.
        val item = items[index]
        DrawerItem(
            item = item,
            onClick = remember(onNavigate, item, onClose) {
                DrawerItemClick(onNavigate, item, onClose)
            }
        )
    }
}
