package com.example.bellerel.desktop

import kotlin.math.roundToInt
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

internal suspend fun getBestRgbFace(original: Mat, processed: Mat, facesMat: Mat, rects: List<Rect>): Mat? {
    if (rects.isEmpty()) return null
    // If processed shares its buffer with original, it is dropped so the same pixels aren't scored
    // twice.
    val allVariants = listOf(original, processed).distinctBy { it.dataAddr() }
    var bestFace: Mat? = null
    var highestQuality = -1.0

    for (src in allVariants) {
        var currentBestIdx = -1
        var currentHighestFaceConf = -1.0
        // Pick the detection with the highest YuNet score in column 14. A missing score counts as
        // 0.
        for (i in 0 until facesMat.rows()) {
            val score = facesMat.get(i, 14)
            val conf = score?.get(0) ?: 0.0
            if (conf > currentHighestFaceConf) {
                currentHighestFaceConf = conf
                currentBestIdx = i
            }
        }
        if (currentBestIdx < 0) continue

        val r = rects[currentBestIdx]
        // Pad the box by 18% per side horizontally and 24% vertically. A 100x100 box at (50,50)
        // gives a 136x148 crop at (32,26), clamped to the image.
        val expX = (r.width * 0.18).roundToInt()
        val expY = (r.height * 0.24).roundToInt()
        val cropX = (r.x - expX).coerceAtLeast(0)
        val cropY = (r.y - expY).coerceAtLeast(0)
        val cropW = (r.width + expX * 2).coerceAtMost(src.cols() - cropX)
        val cropH = (r.height + expY * 2).coerceAtMost(src.rows() - cropY)
        if (cropW <= 0 || cropH <= 0) continue

        val cropped = src.submat(cropY, cropY + cropH, cropX, cropX + cropW)
        val resizedRgb = Mat()
        Imgproc.resize(cropped, resizedRgb, Size(Dims.SIZE.toDouble(), Dims.SIZE.toDouble()), 0.0, 0.0, Imgproc.INTER_AREA)
        // Only the submat view is released here. The resized copy owns its own data.
        cropped.release()

        val quality = OpenCVFacePipeline.median(calculateLaplacianVariance(resizedRgb), estimateFaceSharpness(resizedRgb))
        // Keep the sharper variant and release the one that loses.
        if (quality > highestQuality) {
            highestQuality = quality
            bestFace?.release()
            bestFace = resizedRgb
        } else {
            resizedRgb.release()
        }
    }
    return bestFace
}
