/*
 * Checks how face models are fetched and judged ready. A fresh fixture starts with nothing
 * downloaded, and ensureReady copies both models into the home model folder at their served sizes.
 * A file below its size floor is refused on download and also does not count as ready when found
 * in the cache.
 */
package com.example.bellerel.desktop

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FaceModelDownloadTest {
    @Test
    fun modelsDownloadFromTheModelHostIntoTheModelFolderAndReadActive() = BackendFixture().use {
        // Re-reads the fixture's empty home folder so that the status text starts from disk.
        FaceModelDownloadManager.refreshFromDisk()
        assertEquals("Status: Not downloaded", FaceModelDownloadManager.settingsStatusText())

        assertTrue(runBlocking { FaceModelDownloadManager.ensureReady() })

        assertEquals("Status: Active", FaceModelDownloadManager.settingsStatusText())
        for (name in listOf("yunet.onnx", "webface_r50.onnx")) {
            val served = File("target/face-models", name)
            // Equal lengths show each file was copied whole from the folder the fixture serves.
            assertEquals(served.length(), File(it.home, ".eschool_rpg_models/$name").length())
        }
    }

    @Test
    fun filesUnderTheSizeFloorsAreNeitherKeptNorCountedAsReady() {
        val tooSmall = Files.createTempDirectory("small-models").toFile()
        // One byte under 50 KiB.
        File(tooSmall, "yunet.onnx").writeBytes(ByteArray(51_199))
        // Cleared in finally, so later tests get the full-size models again.
        System.setProperty("stub.models", tooSmall.path)
        try {
            BackendFixture().use {
                assertFalse(runBlocking { FaceOnnxModels.ensureReady() })
                assertEquals("Downloaded file is too small", FaceOnnxModels.lastError)
                // The refused download is not left in the cache.
                assertFalse(File(FaceOnnxModels.cacheDir(), "yunet.onnx").exists())

                File("target/face-models/yunet.onnx").copyTo(File(FaceOnnxModels.cacheDir(), "yunet.onnx"))
                // One byte under 10 MiB, so a valid yunet file alone does not make the models
                // ready.
                File(FaceOnnxModels.cacheDir(), "webface_r50.onnx").writeBytes(ByteArray(10_485_759))
                assertFalse(FaceOnnxModels.isReady())
            }
        } finally {
            System.clearProperty("stub.models")
        }
    }
}
