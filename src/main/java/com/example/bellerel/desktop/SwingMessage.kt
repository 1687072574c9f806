package com.example.bellerel.desktop

import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

/**
 * A JOptionPane message on the Swing thread; type is a JOptionPane message type. Without a display
 * the message goes to the error stream instead.
 */
fun showSwingMessage(msg: String, title: String, type: Int) {
    if (GraphicsEnvironment.isHeadless()) {
        System.err.println("$title: $msg")
        return
    }
    val show = { JOptionPane.showMessageDialog(null, msg, title, type) }
    if (SwingUtilities.isEventDispatchThread()) show() else SwingUtilities.invokeAndWait(show)
}
