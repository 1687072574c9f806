/*
 * Renders the Refer & Earn drawer entry. Each composition builds its item data and passes it to
 * DrawerItem with a click handler that calls onShare and then onClose.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/**
 * Content component for the "Refer & Earn" drawer item
 */
class ReferAndEarnItem(
    private val onShare: () -> Unit,
    private val onClose: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val data =
            DashboardItemData(
                "Refer & Earn",
                Icons.Default.Share,
                Color.Gray,
                Screen.Dashboard
            )
        // The order is fixed, so onShare always runs before onClose. The remembered lambda is
        // replaced only when either callback changes.
        DrawerItem(
            item = data,
            onClick = remember(onShare, onClose) { { onShare(); onClose() } }
        )
    }
}
