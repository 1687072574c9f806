/*
 * Builds a side panel for a JFileChooser that previews whichever image file is selected. It also
 * offers a view menu for the chooser. The panel registers itself as a property listener on the
 * chooser. Each selected-file change reads the file with ImageIO and shows a scaled thumbnail plus
 * its resolution and size. Picking a view menu item resizes the shared ThumbnailFileView, runs a
 * named action from the chooser's action map, and repaints the chooser.
 */
package com.example.bellerel.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Image
import java.awt.event.ActionEvent
import java.awt.image.BufferedImage
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.io.File
import javax.imageio.ImageIO
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.ButtonGroup
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JRadioButtonMenuItem

class ImagePreview(val fc: JFileChooser, val thumbView: ThumbnailFileView) : JPanel(), PropertyChangeListener {
    /**
     * The last file the chooser reported; null until a selection arrives.
     */
    private var file: File? = null
    private val previewLabel = JLabel("", JLabel.CENTER)
    private val infoLabel = JLabel("", JLabel.CENTER)

    init {
        preferredSize = Dimension(300, 500)
        layout = BorderLayout(10, 10)
        border = BorderFactory.createTitledBorder(
            BorderFactory.createLineBorder(Color.LIGHT_GRAY),
            " Photo Selection "
        )
        fc.addPropertyChangeListener(this)

        // View Menu Button Panel
        val topPanel = JPanel(FlowLayout(FlowLayout.LEFT, 5, 5))
        val viewBtn = JButton("View Menu ▼")
        val viewMenu = JPopupMenu()
        
        // The ButtonGroup makes the view items mutually exclusive, so exactly one radio mark shows
        // at a time.
        val group = ButtonGroup()
        addViewItem(group, viewMenu, this, "Extra large icons", 256, "viewTypeList")
        addViewItem(group, viewMenu, this, "Large icons", 128, "viewTypeList")
        addViewItem(group, viewMenu, this, "Medium icons", 64, "viewTypeList")
        addViewItem(group, viewMenu, this, "Small icons", 32, "viewTypeList")
        viewMenu.addSeparator()
        addViewItem(group, viewMenu, this, "List", 20, "viewTypeList")
        // Details is only marked as selected at start; no action runs until the user picks an
        // item.
        addViewItem(group, viewMenu, this, "Details", 20, "viewTypeDetails", isSelected = true)
        addViewItem(group, viewMenu, this, "Tiles", 48, "viewTypeList")
        addViewItem(group, viewMenu, this, "Content", 96, "viewTypeDetails")

        viewBtn.addActionListener {
            // Places the popup directly below the button by using its height as the y offset.
            viewMenu.show(viewBtn as Component, 0, viewBtn.height)
        }
        topPanel.add(viewBtn as Component)
        add(topPanel as Component, BorderLayout.NORTH)

        previewLabel.border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(5, 5, 5, 5),
            BorderFactory.createLineBorder(Color.GRAY)
        )
        add(previewLabel as Component, BorderLayout.CENTER)

        infoLabel.font = Font("SansSerif", Font.BOLD, 12)
        infoLabel.foreground = Color(0, 102, 204)
        add(infoLabel as Component, BorderLayout.SOUTH)
    }

    override fun propertyChange(e: PropertyChangeEvent) {
        if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY == e.propertyName) {
            // A value that is not a File becomes null, which updatePreview shows as "Select
            // Photo".
            file = e.newValue as? File
            updatePreview()
        }
    }

    private fun updatePreview() {
        val f = file
        // Directories and an empty selection clear the thumbnail rather than trying to read them.
        if (f == null || f.isDirectory) {
            previewLabel.icon = null
            infoLabel.text = "Select Photo"
            return
        }
        try {
            // ImageIO.read returns null when no installed reader understands the file, which leads
            // to the "Invalid Image" branch.
            val img: BufferedImage? = ImageIO.read(f)
            if (img != null) {
                val w = img.width
                val h = img.height
                // Integer division, so a 1500-byte file shows as 1 KB and anything under 1024
                // bytes shows as 0 KB.
                val sizeKb = f.length() / 1024
                infoLabel.text = "<html><center>Resolution: ${w}x${h} px<br>Size: ${sizeKb} KB</center></html>"
                // Fits the image inside a 260x320 box without upscaling. For example, 1000x800
                // gives min(0.26, 0.4) = 0.26, so 260x208. A 200x100 image gives 1.3, which is
                // capped to 1.0 and stays 200x100.
                val scale = Math.min(260.0 / w, 320.0 / h).coerceAtMost(1.0)
                val scaled: Image = img.getScaledInstance((w * scale).toInt(), (h * scale).toInt(), Image.SCALE_SMOOTH)
                previewLabel.icon = ImageIcon(scaled)
            } else {
                previewLabel.icon = null
                infoLabel.text = "Invalid Image"
            }
        } catch (ex: Exception) {
            previewLabel.icon = null
            infoLabel.text = "Load Error"
        }
    }

    // Adds a radio menu item that resizes thumbnails and switches the chooser's view mode.
    private fun addViewItem(group: ButtonGroup, viewMenu: JPopupMenu, preview: ImagePreview, label: String, size: Int, action: String?, isSelected: Boolean = false) {
        val item = JRadioButtonMenuItem(label, isSelected)
        item.addActionListener {
            preview.thumbView.updateSize(size)
            if (action != null) {
                // The action is looked up by key in the chooser's action map. If no entry exists,
                // only the thumbnail size and repaint take effect.
                val a = preview.fc.actionMap[action]
                if (a != null) {
                    a.actionPerformed(ActionEvent(preview.fc, 0, action))
                }
            }
            preview.fc.repaint()
        }
        group.add(item as AbstractButton)
        viewMenu.add(item as JMenuItem)
    }
}
