package com.example.bellerel.desktop

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.FaceDetectorYN

private val openCvNative by lazy { nu.pattern.OpenCV.loadLocally() }

/** Loads OpenCV's native library once; later calls return at once. */
fun loadOpenCV() = openCvNative

/** A frame's size; [SIZE] is the side of the square face crop the recognizer takes. */
data class Dims(val width: Int, val height: Int) {
    fun toSize(): Size = Size(width.toDouble(), height.toDouble())

    companion object {
        const val SIZE = 112
    }
}

/** The Mats of one camera frame, released together. */
class OpenCVFrame(dim: Dims) : AutoCloseable {
    val original = Mat(dim.height, dim.width, CvType.CV_8UC3)
    val enhanced = Mat()
    val faces = Mat()
    val rectsArr: MutableList<Rect> = ArrayList()

    override fun close() {
        original.release()
        enhanced.release()
        faces.release()
    }
}

object OpenCVFacePipeline {
    /** Copies the image into [dst] as 8-bit BGR, OpenCV's order. */
    fun bufferedImageToMat(src: BufferedImage, dst: Mat) {
        // A sub-image shares a larger raster, so only a whole BGR image is read in place.
        val bgr = if (src.type == BufferedImage.TYPE_3BYTE_BGR && src.raster.dataBuffer.size == src.width * src.height * 3) {
            src
        } else {
            BufferedImage(src.width, src.height, BufferedImage.TYPE_3BYTE_BGR).also {
                val g = it.createGraphics()
                g.drawImage(src, 0, 0, null)
                g.dispose()
            }
        }
        dst.create(bgr.height, bgr.width, CvType.CV_8UC3)
        dst.put(0, 0, (bgr.raster.dataBuffer as DataBufferByte).data)
    }

    /** Stretches the frame's levels to the full 0..255 range, which helps dim webcam frames. */
    fun applyEnhancements(src: Mat, dst: Mat) {
        Core.normalize(src, dst, 0.0, 255.0, Core.NORM_MINMAX)
    }

    fun detectFacesYuNet(det: FaceDetectorYN, img: Mat, out: Mat): Mat {
        det.detect(img, out)
        return out
    }

    /**
     * The face the preview outlines (the first rectangle), padded by 22% as the enrolment photos
     * are (FaceEmbedSession) and moved back inside the frame, at the recognizer's size; null when
     * no face was found. The camera is opened 640 wide, so this is the 640-wide frame.
     */
    fun captureUiAlignedRgbFaceAt640(original: Mat, faces: Mat, rects: List<Rect>): Mat? {
        if (faces.rows() == 0 || rects.isEmpty()) return null
        val r = rects[0]
        val cw = (r.width * 1.22).toInt().coerceAtMost(original.cols())
        val ch = (r.height * 1.22).toInt().coerceAtMost(original.rows())
        if (cw < 16 || ch < 16) return null
        val x = (r.x + r.width / 2 - cw / 2).coerceIn(0, original.cols() - cw)
        val y = (r.y + r.height / 2 - ch / 2).coerceIn(0, original.rows() - ch)
        val view = original.submat(y, y + ch, x, x + cw)
        val face = Mat()
        Imgproc.resize(view, face, Size(Dims.SIZE.toDouble(), Dims.SIZE.toDouble()), 0.0, 0.0, Imgproc.INTER_AREA)
        view.release()
        return face
    }

    fun median(a: Double, b: Double): Double = (a + b) / 2
}

fun bufferedImageToMat(img: BufferedImage): Mat = Mat().also { OpenCVFacePipeline.bufferedImageToMat(img, it) }

/** The frame at most [maxWidth] wide, for the preview; a narrower frame is returned as it is. */
fun BufferedImage.scaledCameraPreview(maxWidth: Int): BufferedImage {
    if (width <= maxWidth) return this
    val h = (height.toLong() * maxWidth / width).toInt().coerceAtLeast(1)
    val out = BufferedImage(maxWidth, h, BufferedImage.TYPE_INT_RGB)
    val g = out.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    g.drawImage(this, 0, 0, maxWidth, h, null)
    g.dispose()
    return out
}

private fun grey(face: Mat): Mat {
    val grey = Mat()
    if (face.channels() == 1) face.copyTo(grey) else Imgproc.cvtColor(face, grey, Imgproc.COLOR_RGB2GRAY)
    return grey
}

/** Variance of the Laplacian: higher for a sharper face. */
fun calculateLaplacianVariance(face: Mat): Double {
    val grey = grey(face)
    val lap = Mat()
    Imgproc.Laplacian(grey, lap, CvType.CV_64F)
    val mean = MatOfDouble()
    val std = MatOfDouble()
    Core.meanStdDev(lap, mean, std)
    val sd = std.toArray().firstOrNull() ?: 0.0
    listOf(grey, lap, mean, std).forEach { it.release() }
    return sd * sd
}

/** Mean squared Sobel gradient (Tenengrad): higher for a sharper face. */
fun estimateFaceSharpness(face: Mat): Double {
    val grey = grey(face)
    val gx = Mat()
    val gy = Mat()
    Imgproc.Sobel(grey, gx, CvType.CV_64F, 1, 0)
    Imgproc.Sobel(grey, gy, CvType.CV_64F, 0, 1)
    Core.multiply(gx, gx, gx)
    Core.multiply(gy, gy, gy)
    Core.add(gx, gy, gx)
    val value = Core.mean(gx).`val`[0]
    listOf(grey, gx, gy).forEach { it.release() }
    return value
}
