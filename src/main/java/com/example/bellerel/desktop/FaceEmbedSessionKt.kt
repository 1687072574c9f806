@file:JvmName("FaceEmbedSessionKt")

package com.example.bellerel.desktop

/**
 * Each model name must be found in at least one place: the env directory, the home folder, or the
 * classpath root.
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
