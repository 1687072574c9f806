/*
 * Draws one navigation drawer row and provides a reusable click action for it. DrawerItem makes
 * the whole padded row clickable and shows the item's icon, tinted in the item's colour, before
 * its title. DrawerItemClick is a function object that can serve as that onClick: it navigates to
 * item.targetScreen and then closes the drawer.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One drawer row: the item's icon in its colour and its title. */
@Composable
fun DrawerItem(item: DashboardItemData, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The description is null because the title text next to the icon already labels the row.
        Icon(item.icon, contentDescription = null, tint = item.color)
        Spacer(Modifier.width(16.dp))
        Text(item.title, style = MaterialTheme.typography.body1)
    }
}

/** A drawer tile's click: navigate to its screen, then close the drawer. */
class DrawerItemClick(
    private val onNavigate: (Screen) -> Unit,
    private val item: DashboardItemData,
    private val onClose: () -> Unit
) : () -> Unit {
    /**
     * Navigation happens before the drawer closes, so the target screen is already set when
     * onClose runs.
     */
    override fun invoke() {
        onNavigate(item.targetScreen)
        onClose()
    }
}
