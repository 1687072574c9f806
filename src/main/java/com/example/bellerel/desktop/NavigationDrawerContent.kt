/*
 * Builds the drawer's content: a header with the school picture, the email and the role, then one
 * lazy list of rows. The picture is fetched from Drive through loadDriveBitmap in an effect keyed
 * on the Drive id. Until it arrives, or when it can't be loaded, the header shows a generic
 * account icon. Each row comes from a helper that returns a function, which is invoked here with
 * the list's item scope. Every helper except the update row also gets onCloseDrawer.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/**
 * The drawer: a header with the school's picture, the signed-in email and the role, then the
 * dashboard's screens and the app's own rows.
 */
@Composable
fun NavigationDrawerContent(
    drawerItems: List<DashboardItemData>,
    profilePicDriveId: String,
    userEmail: String,
    isAdmin: Boolean,
    guardedNavigate: (Screen) -> Unit,
    requestShare: () -> Unit,
    requestAbout: () -> Unit,
    requestPrivacyPolicy: () -> Unit,
    requestLogout: () -> Unit,
    onCheckForUpdate: () -> Unit,
    onCloseDrawer: () -> Unit,
) {
    // The state is keyed on the Drive id, so a new id resets the picture to null and shows the
    // icon until the new load finishes.
    val picture = remember(profilePicDriveId) { mutableStateOf<ImageBitmap?>(null) }
    // A null or blank id yields null without any request; a non-blank id is turned into a Drive
    // download address.
    LaunchedEffect(profilePicDriveId) { picture.value = loadDriveBitmap(profilePicDriveId) }
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colors.primary).padding(16.dp)) {
        val bitmap = picture.value
        if (bitmap != null) {
            Image(bitmap, contentDescription = "School logo", contentScale = ContentScale.Crop,
                modifier = Modifier.size(64.dp).clip(CircleShape))
        } else {
            Icon(Icons.Default.AccountCircle, contentDescription = null, tint = Color.White, modifier = Modifier.size(64.dp))
        }
        Spacer(Modifier.height(8.dp))
        Text(userEmail, color = Color.White, style = MaterialTheme.typography.subtitle1)
        Text(if (isAdmin) "Admin" else "Staff", color = Color.White, style = MaterialTheme.typography.caption)
    }
    // The header isn't part of this LazyColumn, so it doesn't scroll with the rows.
    LazyColumn {
        // One lazy item per dashboard entry. Each item passes DrawerItemsContent the whole list
        // and its own index, with the navigation and close callbacks.
        items(drawerItems.size) { index -> DrawerItemsContent(drawerItems, guardedNavigate, onCloseDrawer)(this, index) }
        item { Divider() }
        item { ReferAndEarnItem(requestShare, onCloseDrawer)(this) }
        item { AboutItem(requestAbout, onCloseDrawer)(this) }
        item { PrivacyPolicyItem(requestPrivacyPolicy, onCloseDrawer)(this) }
        item { CheckForUpdateItem(onCheckForUpdate)(this) }
        item { LogoutItem(requestLogout, onCloseDrawer)(this) }
    }
}

/** A picture stored on Drive, by its file id; null when there is none or it can't be loaded. */
internal suspend fun loadDriveBitmap(driveId: String?): ImageBitmap? =
    if (driveId.isNullOrBlank()) null else loadRemoteBitmap("$GOOGLE_DRIVE_WEB_URL/uc?id=$driveId&export=download")
