package com.example.bellerel.desktop

import java.awt.Desktop
import java.io.IOException
import java.net.URI

/**
 * Opens a page in the user's browser: Google's sign-in page, WhatsApp Web links. A test puts an
 * HTTP client in its place, as there is no browser in a test run.
 */
internal var openInBrowser: (URI) -> Unit = { uri ->
    if (!Desktop.isDesktopSupported()) {
        throw IOException("Desktop browser is not supported on this system.")
    }
    Desktop.getDesktop().browse(uri)
}
