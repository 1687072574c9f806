package com.example.bellerel.desktop

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import androidx.compose.runtime.MutableState
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.io.File
import java.nio.FloatBuffer
import java.util.Collections
import kotlin.math.sqrt
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.imgproc.Imgproc

/**
 * A model file on disk: the model folder (FaceOnnxModels.cacheDir), where a model bundled on the
 * classpath is copied first if the folder lacks it. The file may not exist; callers check.
 */
fun resolveModelFile(name: String): File {
    val file = File(FaceOnnxModels.cacheDir(), name)
    if (!file.isFile) {
        FaceOnnxModels::class.java.getResourceAsStream("/$name")?.use { input ->
            file.parentFile?.mkdirs()
            file.outputStream().use { input.copyTo(it) }
        }
    }
    return file
}

/**
 * The recognizer's input: the face scaled to 112x112, RGB planes (NCHW), each level v as
 * (v - 127.5) / 128, so 3 * 112 * 112 floats.
 */
fun preprocess(face: BufferedImage): FloatBuffer {
    val side = Dims.SIZE
    val scaled = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
    val g = scaled.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    g.drawImage(face, 0, 0, side, side, null)
    g.dispose()
    val plane = side * side
    val buffer = FloatBuffer.allocate(3 * plane)
    for (y in 0 until side) {
        for (x in 0 until side) {
            val rgb = scaled.getRGB(x, y)
            val i = y * side + x
            buffer.put(i, ((rgb shr 16 and 0xFF) - 127.5f) / 128f)
            buffer.put(plane + i, ((rgb shr 8 and 0xFF) - 127.5f) / 128f)
            buffer.put(2 * plane + i, ((rgb and 0xFF) - 127.5f) / 128f)
        }
    }
    return buffer
}

/**
 * The L2-normalised embedding of a face cropped from an RGB frame (processFrame's crop), through
 * the same preprocess as photos; null when there is no face or no detected rectangle any more.
 */
fun applyGlintrEmbedding(
    face: Mat?,
    detectedRect: MutableState<Rect?>,
    session: OrtSession,
    inputName: String,
    env: OrtEnvironment
): FloatArray? {
    if (face == null || face.empty() || detectedRect.value == null) return null
    val bgr = Mat()
    Imgproc.cvtColor(face, bgr, Imgproc.COLOR_RGB2BGR)
    val image = BufferedImage(bgr.cols(), bgr.rows(), BufferedImage.TYPE_3BYTE_BGR)
    bgr.get(0, 0, (image.raster.dataBuffer as DataBufferByte).data)
    bgr.release()
    OnnxTensor.createTensor(env, preprocess(image), longArrayOf(1, 3, Dims.SIZE.toLong(), Dims.SIZE.toLong())).use { input ->
        session.run(Collections.singletonMap(inputName, input)).use { result ->
            val out = result[0].value
            val vec = if (out is Array<*> && out[0] is FloatArray) out[0] as FloatArray else out as FloatArray
            return l2Normalize(vec)
        }
    }
}

/** The vector scaled to length 1; an all-zero vector is returned unchanged. */
fun l2Normalize(v: FloatArray): FloatArray {
    var sum = 0.0
    for (x in v) sum += x * x
    val norm = sqrt(sum).toFloat()
    return if (norm == 0f) v.copyOf() else FloatArray(v.size) { v[it] / norm }
}

/** Dot product of two vectors of the same length; for unit vectors it is their cosine. */
fun dotUnit(a: FloatArray, b: FloatArray): Float {
    var sum = 0f
    for (i in a.indices) sum += a[i] * b[i]
    return sum
}

/** Cosine of the angle between two vectors; vectors of different lengths never match (-1). */
fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
    if (a.size != b.size) return -1f
    var na = 0f
    var nb = 0f
    for (i in a.indices) {
        na += a[i] * a[i]
        nb += b[i] * b[i]
    }
    if (na == 0f || nb == 0f) return 0f
    return dotUnit(a, b) / (sqrt(na) * sqrt(nb))
}
