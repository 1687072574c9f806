package com.example.bellerel.desktop

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Face embeddings are stored encrypted (faceEmbeddingEncrypted): AES-256-GCM under a key made from
 * the setting face.dataKey (environment ESCHOOL_FACE_DATA_KEY) by SHA-256; the stored text is
 * Base64 of a 12-byte IV followed by the ciphertext of the floats (little-endian).
 */
private fun faceDataKey(): SecretKeySpec? =
    DesktopConfig.setting("ESCHOOL_FACE_DATA_KEY", "face.dataKey").takeIf { it.isNotEmpty() }?.let {
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(it.toByteArray(Charsets.UTF_8)), "AES")
    }

private val random = SecureRandom()

fun encryptFaceData(embedding: FloatArray): String {
    val key = faceDataKey() ?: error("Face data key is not set (face.dataKey).")
    val iv = ByteArray(12).also { random.nextBytes(it) }
    val plain = ByteBuffer.allocate(embedding.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    plain.asFloatBuffer().put(embedding)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
    return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plain.array()))
}

/** The embedding, or null when the key is not set or the text was not made with it. */
fun decryptFaceData(data: String): FloatArray? = runCatching {
    val key = faceDataKey() ?: return null
    val bytes = Base64.getDecoder().decode(data.trim())
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
    val plain = ByteBuffer.wrap(cipher.doFinal(bytes, 12, bytes.size - 12)).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
    FloatArray(plain.remaining()).also { plain.get(it) }
}.getOrNull()

@JvmName("decryptFaceDataOf")
fun String.decryptFaceData(): FloatArray? = decryptFaceData(this)
