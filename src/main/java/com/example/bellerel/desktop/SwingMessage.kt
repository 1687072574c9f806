package com.example.bellerel.desktop

import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

/**
 * A JOptionPane message on the Swing thread; type is a JOptionPane message type. The dialog is
 * queued to show after the caller's task, never nested inside it (a modal loop inside a Compose
 * task breaks its dispatcher), and no caller waits for it. Without a display the message goes to
 * the error stream instead.
 */
fun showSwingMessage(msg: String, title: String, type: Int) {
    if (GraphicsEnvironment.isHeadless()) {
        System.err.println("$title: $msg")
        return
    }
    SwingUtilities.invokeLater { JOptionPane.showMessageDialog(null, msg, title, type) }
}
