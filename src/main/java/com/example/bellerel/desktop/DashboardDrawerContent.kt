/*
 * Wraps the dashboard's navigation drawer as a composable object. Invoking it reads the current
 * profile picture ID and user role, then hands its stored callbacks to NavigationDrawerContent.
 * The update-check callback and the close callback both close the scaffold's drawer by launching
 * in the held scope, because closing suspends while the drawer animates.
 */
package com.example.bellerel.desktop

import androidx.compose.material.ScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DashboardDrawerContent(
    private val drawerItems: List<DashboardItemData>,
    private val userEmail: String,
    private val userRole: UserRole,
    private val guardedNavigate: (Screen) -> Unit,
    private val requestShare: () -> Unit,
    private val requestAbout: () -> Unit,
    private val requestPrivacyPolicy: () -> Unit,
    private val requestLogout: () -> Unit,
    private val onCheckForUpdate: () -> Unit,
    private val scope: CoroutineScope,
    private val scaffoldState: ScaffoldState,
    private val profilePicDriveIdState: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only the Admin role sets isAdmin; every other role passes false.
        val isAdmin = userRole == UserRole.Admin
        // Reading profilePicDriveIdState.value during composition means a new value recomposes the
        // drawer.
        NavigationDrawerContent(
            drawerItems = drawerItems,
            profilePicDriveId = profilePicDriveIdState.value,
            userEmail = userEmail,
            isAdmin = isAdmin,
            guardedNavigate = guardedNavigate,
            requestShare = requestShare,
            requestAbout = requestAbout,
            requestPrivacyPolicy = requestPrivacyPolicy,
            requestLogout = requestLogout,
            onCheckForUpdate = {
                onCheckForUpdate()
                // Close the drawer once the update check has been requested
                scope.launch { scaffoldState.drawerState.close() }
            },
            onCloseDrawer = { scope.launch { scaffoldState.drawerState.close() } },
        )
    }
}
