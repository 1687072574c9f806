package com.example.bellerel.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.ScaffoldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Top bar actions as a RowScope composable: Home navigates through guardedNavigate, and Menu opens
 * the drawer.
 */
internal class DashboardWithDrawerTopBarActions(
    private val guardedNavigate: (Screen) -> Unit,
    private val scope: CoroutineScope,
    private val scaffoldState: ScaffoldState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(topAppBarScope: RowScope) {
        IconButton(onClick = { guardedNavigate(Screen.Dashboard) }) {
            Icon(Icons.Default.Home, contentDescription = null)
        }
        // Opening suspends while the drawer animates, so it is launched in scope rather than
        // called in the click handler.
        IconButton(onClick = {
            scope.launch { OpenDrawer(scaffoldState).open() }
        }) {
            Icon(Icons.Default.Menu, contentDescription = null)
        }
    }
}
