package com.example.bellerel.desktop

import java.awt.event.ActionEvent
import java.io.File
import javax.swing.JFileChooser
import javax.swing.UIManager
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * Opens a system look-and-feel file picker dialog via Swing's JFileChooser.
 * Restricts to common photo formats (.jpg, .jpeg, .png).
 * Returns the selected File or null if cancelled.
 */
fun openImagePicker(title: String = "Select Student Photo"): File? {
    try {
        // This changes the look and feel for the whole application. On failure the current one
        // stays and the picker still opens.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
    } catch (e: Exception) {
        e.printStackTrace()
    }

    val fileChooser = JFileChooser().apply {
        dialogTitle = title
        fileFilter = FileNameExtensionFilter("Photos (JPG, JPEG, PNG)", "jpg", "jpeg", "png")
        // This removes the "All Files" choice, so only the photo filter can be selected.
        isAcceptAllFileFilterUsed = false
        
        // Thumbnail icons in the file list
        val thumbView = ThumbnailFileView()
        fileView = thumbView
        
        // Attach custom thumbnail accessory viewer pane
        accessory = ImagePreview(this, thumbView)
        
        // Switch the file list to the "Details" view if the look and feel provides it
        val detailsAction = actionMap["viewTypeDetails"]
        // Only some look-and-feels register this action. Otherwise the default list view stays.
        if (detailsAction != null) {
            detailsAction.actionPerformed(ActionEvent(this, 0, "viewTypeDetails"))
        }
    }

    // With a null parent the dialog is centred on screen. The call blocks until it closes.
    val result = fileChooser.showOpenDialog(null)
    // A typed file name can get past the filter, so the photo must exist and carry a photo extension.
    return if (result == JFileChooser.APPROVE_OPTION) {
        fileChooser.selectedFile?.takeIf { it.isFile && it.extension.lowercase() in setOf("jpg", "jpeg", "png") }
    } else {
        null
    }
}

/**
 * Opens a multi-selection Swing picker window.
 * Returns at most [maxCount] distinct image files, or an empty list if cancelled.
 */
fun openMultipleImagePicker(title: String = "Select Photos", maxCount: Int = 10): List<File> {
    try {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
    } catch (e: Exception) {
        e.printStackTrace()
    }

    val fileChooser = JFileChooser().apply {
        dialogTitle = title
        fileFilter = FileNameExtensionFilter("Photos (JPG, JPEG, PNG)", "jpg", "jpeg", "png")
        isAcceptAllFileFilterUsed = false
        isMultiSelectionEnabled = true
    }

    val result = fileChooser.showOpenDialog(null)
    if (result != JFileChooser.APPROVE_OPTION) {
        return emptyList()
    }

    val allowedExtensions = setOf("jpg", "jpeg", "png")
    // A typed file name can get past the filter, so extensions are checked again. Duplicates are
    // dropped before take, so maxCount counts distinct files.
    return fileChooser.selectedFiles
        .filter { file ->
            file.isFile && file.extension.lowercase() in allowedExtensions
        }
        .distinctBy { it.absolutePath }
        .take(maxCount)
}
