/*
 * Lays out an app poster in a padded column where each part appears only when present: a null
 * banner or QR bitmap, or a blank title or message, is skipped together with its spacing. Close
 * always shows. The link button shows only when buttonUrl is not blank and opens it through
 * openInBrowser, which reports a failure in a Swing warning dialog instead of throwing.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/** The poster's body: banner, title, message, the link button with its QR code, and Close. */
@Composable
fun AppPosterContent(
    poster: AppPosterData,
    onDismiss: () -> Unit,
    bannerBitmap: ImageBitmap?,
    qrBitmap: ImageBitmap?,
) {
    Column(Modifier.padding(20.dp)) {
        if (bannerBitmap != null) {
            // Fit keeps the whole banner visible at full width, capped at 260 dp high.
            Image(bannerBitmap, contentDescription = null, contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp))
            Spacer(Modifier.height(12.dp))
        }
        if (poster.title.isNotBlank()) Text(poster.title, style = MaterialTheme.typography.h6)
        if (poster.message.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(poster.message, style = MaterialTheme.typography.body1)
        }
        if (qrBitmap != null) {
            Spacer(Modifier.height(12.dp))
            Image(qrBitmap, contentDescription = "QR code", modifier = Modifier.size(160.dp).align(Alignment.CenterHorizontally))
        }
        Spacer(Modifier.height(16.dp))
        // Because the row is arranged at the end, Close sits to the left of the link button.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text("Close") }
            if (poster.buttonUrl.isNotBlank()) {
                Spacer(Modifier.width(8.dp))
                Button(onClick = { openInBrowser(poster.buttonUrl) }) { Text(poster.buttonText) }
            }
        }
    }
}

/** Opens a link in the system browser; says so when there is none. */
internal fun openInBrowser(url: String) {
    // The URL is trimmed before it is parsed. A malformed URI, a desktop that doesn't support
    // browsing, or a failed launch all end in the warning dialog.
    runCatching { java.awt.Desktop.getDesktop().browse(java.net.URI(url.trim())) }
        .onFailure { showSwingMessage("Couldn't open $url: ${it.message}", "Open link", javax.swing.JOptionPane.WARNING_MESSAGE) }
}
