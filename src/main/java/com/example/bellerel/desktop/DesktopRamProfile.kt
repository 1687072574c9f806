/*
 * Finds this machine's physical RAM once, through the Windows memory-status call with an estimate
 * as fallback, and maps it to a PcRamTier. When run from a jpackage launcher, ensurePackagedHeap
 * writes that tier's -Xmx into the launcher's .cfg, relaunches the app and exits. A stamp file in
 * the user's home records tier and flag so unchanged setups skip the rewrite. The child process
 * gets an environment flag that makes it return at once, so it never relaunches again.
 */
package com.example.bellerel.desktop

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import java.io.File

object DesktopRamProfile {
    /**
     * Lazy, so detection runs once on first use, and current builds on it.
     */
    val totalRamBytes: Long by lazy { detectTotalRamBytes() }
    val current: PcRamTier by lazy { PcRamTier.fromTotalRamBytes(totalRamBytes) }

    fun summaryLine(): String {
        // Divides by 2^30, so 8_589_934_592 bytes prints as 8.0 GB.
        val gb = totalRamBytes / 1_073_741_824.0
        return "This PC: ${"%.1f".format(gb)} GB RAM · ${current.label}"
    }

    private fun detectTotalRamBytes(): Long {
        // runCatching catches any throwable from loading or calling Kernel32, so a failure falls
        // through to the estimate.
        runCatching {
            val status = WinBase.MEMORYSTATUSEX()
            if (Kernel32.INSTANCE.GlobalMemoryStatusEx(status)) {
                val total = status.ullTotalPhys.toLong()
                if (total > 0L) return total
            }
        }
        // Used when the native query fails or reports zero or less.
        return Runtime.getRuntime().maxMemory() * 2
    }

    fun ensurePackagedHeap() {
        // The relaunched child carries this flag and stops here, which prevents a relaunch loop.
        if (System.getenv("SCHOOLSATHI_RELAUNCH") == "1") return
        val appPath = System.getProperty("jpackage.app-path")?.trim().orEmpty()
        // Without the jpackage launcher property there is no .cfg to rewrite.
        if (appPath.isEmpty()) return
        val exe = File(appPath)
        if (!exe.isFile) return
        val cfg = findLauncherCfg(exe) ?: return
        val desired = "-Xmx${current.xmxMb}m"
        val stamp = File(System.getProperty("user.home"), ".eschool_rpg_perf_tier")
        val stampValue = "${current.id}|${desired}"
        // Skipped only when the stamp and the .cfg both already match; a stamp alone does not
        // count.
        if (stamp.isFile && stamp.readText().trim() == stampValue && cfg.readText().contains(desired)) {
            return
        }
        // On a failed write the app keeps running with its current heap.
        if (!writeHeapOptions(cfg, desired)) return
        runCatching { stamp.writeText(stampValue) }
        ProcessBuilder(exe.absolutePath)
            .directory(exe.parentFile)
            .apply { environment()["SCHOOLSATHI_RELAUNCH"] = "1" }
            .start()
        kotlin.system.exitProcess(0)
    }

    private fun findLauncherCfg(exe: File): File? {
        // Expects an app folder beside the executable and takes the first .cfg the listing
        // returns.
        val appDir = File(exe.parentFile, "app").takeIf { it.isDirectory } ?: return null
        return appDir.listFiles()?.firstOrNull { it.isFile && it.name.endsWith(".cfg", ignoreCase = true) }
    }

    private fun writeHeapOptions(cfg: File, xmx: String): Boolean {
        return try {
            val lines = (cfg.takeIf { it.isFile }?.readText() ?: "").lineSequence().toMutableList()
            // Removes earlier heap and GC option lines, so repeated runs do not pile up
            // duplicates.
            val kept = lines.filterNot { line ->
                val t = line.trim()
                t.startsWith("java-options=") && (
                    t.contains("-Xmx") || t.contains("-Xms") ||
                        t.contains("MaxRAMPercentage") || t.contains("InitialRAMPercentage") ||
                        t.contains("UseG1GC")
                    )
            }.toMutableList()
            // Adds the section header at the top when it is missing, for example in an empty file.
            if (kept.none { it.trim() == "[JavaOptions]" }) {
                kept.add(0, "[JavaOptions]")
            }
            kept.add("java-options=-XX:+UseG1GC")
            kept.add("java-options=$xmx")
            cfg.writeText(kept.joinToString("\n") + "\n")
            true
        } catch (_: Exception) {
            false
        }
    }
}
