/*
 * Supplies Swing file-chooser thumbnails for jpg, jpeg and png files, scaled to currentSize and
 * cached by absolute path plus size. updateSize clears the cache so icons rebuild at the new size.
 */
package com.example.bellerel.desktop

import java.io.File

import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.filechooser.FileView

class ThumbnailFileView : FileView() {
    private val iconCache = mutableMapOf<String, Icon>()
    private var currentSize = 32

    fun updateSize(size: Int) {
        currentSize = size
        iconCache.clear()
    }

    override fun getIcon(f: File): Icon? {
        // Null leaves directories and other files to the look and feel's default icon.
        if (f.isDirectory) return null
        val ext = f.extension.lowercase()
        // 扩展支持识别的图像格式
        if (listOf("jpg", "jpeg", "png").contains(ext)) {
            return iconCache.getOrPut(f.absolutePath + "_" + currentSize) {
                try {
                    val icon = ImageIcon(f.absolutePath)
                    val image = icon.image
                    // Fits inside the square keeping aspect ratio: 640x480 at size 32 scales by
                    // 0.05 to 32x24.
                    val scale = minOf(
                        currentSize.toDouble() / image.getWidth(null),
                        currentSize.toDouble() / image.getHeight(null)
                    )
                    val scaled = image.getScaledInstance(
                        (image.getWidth(null) * scale).toInt(),
                        (image.getHeight(null) * scale).toInt(),
                        java.awt.Image.SCALE_FAST
                    )
                    ImageIcon(scaled)
                } catch (e: Exception) {
                    super.getIcon(f) ?: ImageIcon()
                }
            }
        }
        return null
    }
}
