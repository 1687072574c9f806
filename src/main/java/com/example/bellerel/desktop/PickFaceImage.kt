/*
 * Lets the user pick a face photo through a Swing open dialog filtered to image extensions.
 */
package com.example.bellerel.desktop

import java.io.File

import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

fun pickFaceImage(): File? {
    val fc = JFileChooser().apply {
        dialogTitle = "Select face image"
        fileFilter = FileNameExtensionFilter("Images", "jpg", "jpeg", "png", "webp")
    }

    val result = fc.showOpenDialog(null)
    // Cancel or error both yield null.
    return if (result == JFileChooser.APPROVE_OPTION) fc.selectedFile else null
}
