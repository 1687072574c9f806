/*
 * Turns an image file into a face embedding vector. It looks for faces in the decoded image and in
 * 1.5x and 2x enlargements, keeps the largest box in original coordinates, and pads it into a
 * crop. If no face is found, it can instead take a square crop near the upper centre. The crop
 * goes through the ONNX session as a single-image batch. openOrNull checks that the models are
 * present, loads OpenCV, builds the YuNet detector and acquires the shared ORT session, and close
 * hands that session back.
 */
@file:JvmName("FaceEmbedSessionKt")

package com.example.bellerel.desktop

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.io.File
import java.util.Collections
import kotlin.math.min
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.FaceDetectorYN

/**
 * YuNet 얼굴 검출 + ONNX 임베딩 (모델 경로는 resolveModelFile).
 */
class FaceEmbedSession private constructor(
    private val detector: FaceDetectorYN,
    private val session: OrtSession,
) : AutoCloseable {

    private val ortEnv = OrtEnvironment.getEnvironment()

    /**
     * Shortcut that allows the centre-crop fallback and keeps only the vector, which is null when
     * decoding fails, the image is too small or any step throws.
     */
    fun embed(file: File): FloatArray? = embedOutcome(file, allowCenterCrop = true).embedding

    /**
     * [allowCenterCrop] true: 얼굴 미검출 시 중앙 정사각형 크롭으로 폴백.
     * false: 미검출이면 [FaceEmbedOutcome.faceDetected] false 로 끝내고 임베딩은 null.
     */
    fun embedOutcome(file: File, allowCenterCrop: Boolean = true): FaceEmbedOutcome {
        // These are declared outside the try so that finally can release whatever native objects
        // exist when an early return or exception happens.
        var srcMat: Mat? = null
        var facesMat: Mat? = null
        var tensor: OnnxTensor? = null
        val pyramidMats = ArrayList<Mat>()
        try {
            srcMat = Imgcodecs.imread(file.absolutePath)
            if (srcMat == null || srcMat.empty()) return FaceEmbedOutcome(null, false)
            // The crop is cut from the pixels the detector sees: imread turns a photo upright by
            // its EXIF orientation tag, which ImageIO would not.
            val img = BufferedImage(srcMat.cols(), srcMat.rows(), BufferedImage.TYPE_3BYTE_BGR)
            // Copies the Mat bytes straight into the raster, which relies on imread's default
            // 3-channel 8-bit BGR rows matching TYPE_3BYTE_BGR.
            srcMat.get(0, 0, (img.raster.dataBuffer as DataBufferByte).data)

            // 원본과 확대본(1.5x, 2x)에서 모두 검출을 시도한다
            val detectCandidates = mutableListOf<Pair<Mat, Double>>()
            detectCandidates += srcMat to 1.0
            // The enlarged copies are tracked in pyramidMats so finally can release them, since
            // small faces may only be detected after upscaling.
            for (scale in listOf(1.5, 2.0)) {
                val resz = Mat()
                Imgproc.resize(srcMat, resz, Size(), scale, scale, Imgproc.INTER_CUBIC)
                pyramidMats += resz
                detectCandidates += resz to scale
            }

            // The best box is held in original-image pixels across all three scales; bestArea 0
            // means nothing usable was found.
            var bestX = -1
            var bestY = -1
            var bestW = 0
            var bestH = 0
            var bestArea = 0

            for ((detImg, scale) in detectCandidates) {
                // Each result Mat is released and set to null after use, so finally only releases
                // one left over by an exception.
                facesMat = Mat()
                detector.setInputSize(detImg.size())
                detector.detect(detImg, facesMat)
                if (facesMat.rows() <= 0) {
                    facesMat.release()
                    facesMat = null
                    continue
                }
                for (i in 0 until facesMat.rows()) {
                    // One value per column: x, y, width and height are columns 0 to 3 of the row.
                    val f = (0..3).mapNotNull { c -> facesMat.get(i, c)?.firstOrNull() }
                    if (f.size < 4) continue
                    // Dividing by scale maps a box back to the original image: x=300 in the 2x
                    // copy becomes 150.
                    val x0 = (f[0] / scale).toInt().coerceAtLeast(0)
                    val y0 = (f[1] / scale).toInt().coerceAtLeast(0)
                    val w0 = (f[2] / scale).toInt().coerceAtLeast(1)
                    val h0 = (f[3] / scale).toInt().coerceAtLeast(1)
                    // Boxes are clipped to the image edges and dropped if either side ends up
                    // under 16 px; the strict > keeps the first of equal-area boxes.
                    val maxW = (img.width - x0).coerceAtLeast(0)
                    val maxH = (img.height - y0).coerceAtLeast(0)
                    val ww = w0.coerceAtMost(maxW)
                    val hh = h0.coerceAtMost(maxH)
                    if (ww < 16 || hh < 16) continue
                    val area = ww * hh
                    if (area > bestArea) {
                        bestArea = area
                        bestX = x0
                        bestY = y0
                        bestW = ww
                        bestH = hh
                    }
                }
                facesMat.release()
                facesMat = null
            }

            val faceDetected = bestArea > 0 && bestX >= 0 && bestY >= 0

            val cropped: BufferedImage = if (faceDetected) {
                // Grows the box by 22% around its centre and shifts it back inside the image. For
                // example, a 100x100 box at (50,50) has centre (100,100) and becomes a 122x122
                // crop at x=39, y=39.
                val padRatio = 0.22
                val cx = bestX + bestW / 2
                val cy = bestY + bestH / 2
                val cw = (bestW * (1.0 + padRatio)).toInt().coerceAtMost(img.width)
                val ch = (bestH * (1.0 + padRatio)).toInt().coerceAtMost(img.height)
                val x = (cx - cw / 2).coerceAtLeast(0).coerceAtMost((img.width - cw).coerceAtLeast(0))
                val y = (cy - ch / 2).coerceAtLeast(0).coerceAtMost((img.height - ch).coerceAtLeast(0))
                img.getSubimage(x, y, cw, ch)
            } else {
                if (!allowCenterCrop) return FaceEmbedOutcome(null, false)
                // The fallback needs a shorter side of at least 40 px.
                val side = min(img.width, img.height)
                if (side < 40) return FaceEmbedOutcome(null, false)
                val x = ((img.width - side) / 2).coerceAtLeast(0)
                // Puts the square 28% of the way down the vertical slack rather than centring it.
                // For a 400x600 image, side=400, slack=200 and y=56.
                val yBias = ((img.height - side) * 0.28).toInt()
                val y = yBias.coerceIn(0, (img.height - side).coerceAtLeast(0))
                img.getSubimage(x, y, side, side)
            }

            val inputBuffer = preprocess(cropped)
            // Declares one image with 3 channels at Dims.SIZE square, so inputBuffer must hold
            // exactly that many values.
            val shape = longArrayOf(1, 3, Dims.SIZE.toLong(), Dims.SIZE.toLong())
            tensor = OnnxTensor.createTensor(ortEnv, inputBuffer, shape)
            // Only the model's first input is fed.
            val inputName = session.inputNames.iterator().next()
            session.run(Collections.singletonMap(inputName, tensor)).use { result ->
                val raw = result[0].value
                // Accepts either a batched [1][D] output, taking row 0, or a flat vector.
                val vec = if (raw is Array<*> && raw[0] is FloatArray) {
                    raw[0] as FloatArray
                } else {
                    raw as FloatArray
                }
                return FaceEmbedOutcome(vec, faceDetected)
            }
        } catch (e: Exception) {
            // Any failure gives the same result as an unreadable file: no vector and faceDetected
            // false.
            e.printStackTrace()
            return FaceEmbedOutcome(null, false)
        } finally {
            // Each release is wrapped on its own so that one failure does not skip the others.
            runCatching { tensor?.close() }
            runCatching { facesMat?.release() }
            pyramidMats.forEach { runCatching { it.release() } }
            runCatching { srcMat?.release() }
        }
    }

    /**
     * Hands back the session acquired in openOrNull.
     */
    override fun close() {
        FaceOrtRuntime.releaseSession()
    }

    companion object {
        fun openOrNull(): FaceEmbedSession? {
            if (!faceOnnxModelsPresent()) return null
            // Tracks whether acquireSession succeeded, so a later failure releases the session
            // only if it was actually taken.
            var acquired = false
            return try {
                loadOpenCV()
                val det = FaceDetectorYN.create(
                    resolveModelFile("yunet.onnx").absolutePath,
                    "",
                    Size(320.0, 320.0),
                )
                val ortSession = FaceOrtRuntime.acquireSession()
                acquired = true
                FaceEmbedSession(det, ortSession)
            } catch (e: Exception) {
                e.printStackTrace()
                if (acquired) FaceOrtRuntime.releaseSession()
                null
            }
        }
    }
}

/**
 * Checks whether the detector and embedding models are available. It is true at once if
 * FaceOnnxModels reports ready; otherwise each model file must exist in the ESCHOOL_MODEL_DIR
 * directory, in ~/.eschool_rpg_models, or on the classpath.
 */
internal fun faceOnnxModelsPresent(): Boolean {
    if (FaceOnnxModels.isReady()) return true
    val names = listOf("yunet.onnx", "webface_r50.onnx")
    return names.all { name ->
        val fromEnv = System.getenv("ESCHOOL_MODEL_DIR")?.trim()
        (!fromEnv.isNullOrEmpty() && java.io.File(fromEnv, name).isFile) ||
            java.io.File(System.getProperty("user.home"), ".eschool_rpg_models/$name").isFile ||
            FaceEmbedSession::class.java.getResource("/$name") != null
    }
}
