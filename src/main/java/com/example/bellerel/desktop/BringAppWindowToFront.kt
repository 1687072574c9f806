package com.example.bellerel.desktop

import androidx.compose.ui.awt.ComposeWindow
import java.awt.Frame

/** Restores the window if it is minimised and raises it over the browser. */
internal fun bringAppWindowToFront(window: ComposeWindow?) {
    window ?: return
    if (window.extendedState and Frame.ICONIFIED != 0) {
        window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
    }
    window.isVisible = true
    window.toFront()
    window.requestFocus()
}
