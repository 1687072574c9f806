/*
 * Renders the About entry of the drawer as a composable function object. Each composition builds
 * the entry's item data and hands it to DrawerItem, together with a click handler that runs
 * onAbout and then onClose.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/**
 * Content component for the "About" drawer item
 */
class AboutItem(
    private val onAbout: () -> Unit,
    private val onClose: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val data =
            DashboardItemData(
                "About",
                Icons.Default.Info,
                Color.Gray,
                Screen.Dashboard
            )
        // remember is keyed on both callbacks, so the combined lambda survives recompositions and
        // is rebuilt only when either callback changes.
        DrawerItem(
            item = data,
            onClick = remember(onAbout, onClose) { { onAbout(); onClose() } }
        )
    }
}
