/*
 * Downloads an MSI installer for a given version into a per-user updates folder, then runs it with
 * msiexec and ends the process. The lookup and the download both get the path from installerFile,
 * so one version always maps to the same file. The download streams into a ".part" file and moves
 * it into place only after the body has been read.
 */
package com.example.bellerel.desktop

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DesktopAutoUpdate {

    /**
     * Built on first use. With expectSuccess set, a non-2xx response throws rather than being
     * saved as an installer.
     */
    private val downloadClient by lazy {
        HttpClient(CIO) {
            expectSuccess = true
            install(HttpTimeout) {
                // The whole request may take up to 45 minutes, and the socket may sit idle for up
                // to 10 minutes.
                requestTimeoutMillis = 45L * 60L * 1000L
                connectTimeoutMillis = 20_000L
                socketTimeoutMillis = 10L * 60L * 1000L
            }
        }
    }

    fun isInstallerUrl(url: String): Boolean {
        val normalized = url.trim().lowercase()
        return normalized.contains(".msi")
    }

    fun findDownloadedInstaller(version: String): File? {
        val file = installerFile(version)
        // A zero-length file counts as not yet downloaded.
        return file.takeIf { it.exists() && it.length() > 0L }
    }

    // totalBytes is -1 when the server sends no content length
    suspend fun downloadInstaller(
        url: String,
        version: String,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit
    ): File = withContext(Dispatchers.IO) {
        val installer = installerFile(version)
        val tempInstaller = File(installer.absolutePath + ".part")
        if (tempInstaller.exists()) tempInstaller.delete()

        val normalizedUrl = url.trim()
        downloadClient.prepareGet(normalizedUrl).execute { response ->
            val total = response.contentLength() ?: -1L
            val channel = response.bodyAsChannel()
            FileOutputStream(tempInstaller).use { output ->
                val buffer = ByteArray(64 * 1024)
                var downloaded = 0L
                while (!channel.isClosedForRead) {
                    val read = channel.readAvailable(buffer, 0, buffer.size)
                    // The loop ends when the channel closes or a read returns no bytes.
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                    downloaded += read
                    onProgress(downloaded, total)
                }
            }
        }

        // The old file is removed first so the rename can succeed. If the rename still fails, the
        // part file is copied over and then deleted.
        if (installer.exists()) installer.delete()
        if (!tempInstaller.renameTo(installer)) {
            tempInstaller.copyTo(installer, overwrite = true)
            tempInstaller.delete()
        }
        installer
    }

    fun installAndRestart(msiFile: File) {
        val windowsDir = System.getenv("WINDIR") ?: "C:\\Windows"
        val msiexec = File(windowsDir, "System32${File.separator}msiexec.exe")
        val executable = if (msiexec.exists()) msiexec.absolutePath else "msiexec"
        ProcessBuilder(
            executable,
            "/i", msiFile.absolutePath,
            "/passive",
            "/norestart"
        )
            .directory(msiFile.parentFile)
            .start()
        // The process exits right after starting msiexec, without waiting for it.
        exitProcess(0)
    }

    private fun installerFile(version: String): File {
        val appData = System.getenv("LOCALAPPDATA")
            ?.takeIf { it.isNotBlank() }
            ?: System.getProperty("user.home")
        val updateDir = File(appData, "SchoolSathiPro${File.separator}updates")
        if (!updateDir.exists()) updateDir.mkdirs()
        // "1.2 beta/x" becomes "1.2_beta_x".
        val safeVersion = version.replace(Regex("[^0-9A-Za-z._-]"), "_")
        return File(updateDir, "SchoolSathi-Pro-$safeVersion.msi")
    }
}
