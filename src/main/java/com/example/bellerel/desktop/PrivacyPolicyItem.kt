/*
 * Renders the Privacy & Policy drawer entry. Each composition builds its item data and gives it to
 * DrawerItem with a handler that opens the policy callback and then closes.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Policy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/**
 * Content component for the "Privacy & Policy" drawer item
 */
class PrivacyPolicyItem(
    private val onPrivacyPolicy: () -> Unit,
    private val onClose: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val data =
            DashboardItemData(
                "Privacy & Policy",
                Icons.Default.Policy,
                Color.Gray,
                Screen.Dashboard
            )
        // Because both callbacks are remember keys, the wrapper keeps its identity across
        // recompositions while the callbacks stay equal.
        DrawerItem(
            item = data,
            onClick = remember(onPrivacyPolicy, onClose) { { onPrivacyPolicy(); onClose() } }
        )
    }
}
