/*
 * Selects one of four hardware presets from a machine's total RAM. Each preset bundles JVM heap
 * size, ONNX Runtime thread count and optimization level, camera preview and recognition pacing,
 * and upload parallelism.
 */
package com.example.bellerel.desktop

import ai.onnxruntime.OrtSession

enum class PcRamTier(
    val id: String,
    val label: String,
    val xmxMb: Int,
    val onnxThreads: Int,
    val previewMaxWidth: Int,
    val previewIntervalMs: Long,
    val recognizeEveryNFrames: Int,
    val cameraLoopDelayMs: Long,
    val bulkUploadParallel: Int,
    val keepFaceModelWarm: Boolean,
    val onnxOptLevel: OrtSession.SessionOptions.OptLevel,
    val showLowRamWarning: Boolean,
    val matchThreshold: Float,
    val seenCooldownMs: Long
) {
    /**
     * Arguments follow constructor order; only LOW shows the low-RAM warning, and every tier uses
     * the same match threshold and seen cooldown.
     */
    LOW("low", "4 GB mode", 1024, 1, 320, 280L, 3, 50L, 1, false, OrtSession.SessionOptions.OptLevel.BASIC_OPT, true, 0.3f, 2500L),
    MEDIUM("medium", "8 GB mode", 1536, 2, 480, 200L, 2, 40L, 3, false, OrtSession.SessionOptions.OptLevel.BASIC_OPT, false, 0.3f, 2500L),
    HIGH("high", "12 GB mode", 2560, 3, 640, 120L, 1, 25L, 4, true, OrtSession.SessionOptions.OptLevel.EXTENDED_OPT, false, 0.3f, 2500L),
    ULTRA("ultra", "16 GB+ mode", 4096, 4, 800, 80L, 1, 16L, 6, true, OrtSession.SessionOptions.OptLevel.ALL_OPT, false, 0.3f, 2500L);

    companion object {
        fun fromTotalRamBytes(totalBytes: Long): PcRamTier {
            // Divides by binary gigabytes, and each cutoff sits above the labelled size, so a
            // reported 7.8 GiB still maps to MEDIUM.
            val totalGb = totalBytes / (1024.0 * 1024.0 * 1024.0)
            return when {
                totalGb < 5.5 -> LOW
                totalGb < 9.5 -> MEDIUM
                totalGb < 13.5 -> HIGH
                else -> ULTRA
            }
        }
    }
}
