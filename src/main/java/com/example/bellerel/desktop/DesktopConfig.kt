package com.example.bellerel.desktop

import java.io.File
import java.util.Properties

/**
 * The app's settings: the user file ~/.eschool_rpg_desktop.properties first, then
 * desktop/local.properties under the working folder. Files are read again when they change, so a
 * value set by hand or by a test is seen at its next use. setProperty writes the user file.
 */
object DesktopConfig {
    private val cache = HashMap<String, Pair<Long, Properties>>()

    private fun userFile(): File = File(System.getProperty("user.home"), ".eschool_rpg_desktop.properties")
    private fun localFile(): File = File("desktop", "local.properties")

    @Synchronized
    private fun read(file: File): Properties {
        val stamp = if (file.isFile) file.lastModified() xor file.length() else -1L
        cache[file.absolutePath]?.let { (seen, props) -> if (seen == stamp) return props }
        val props = Properties()
        if (file.isFile) file.inputStream().use { props.load(it) }
        cache[file.absolutePath] = stamp to props
        return props
    }

    fun getProperty(key: String): String? =
        read(userFile()).getProperty(key)?.trim()?.takeIf { it.isNotEmpty() }
            ?: read(localFile()).getProperty(key)?.trim()?.takeIf { it.isNotEmpty() }

    @Synchronized
    fun setProperty(key: String, value: String) {
        val file = userFile()
        val props = Properties()
        if (file.isFile) file.inputStream().use { props.load(it) }
        props.setProperty(key, value)
        file.outputStream().use { props.store(it, "eSchool desktop settings") }
        cache.remove(file.absolutePath)
    }

    /** The environment variable wins over both files. */
    fun setting(envName: String, key: String, default: String = ""): String =
        System.getenv(envName)?.trim()?.takeIf { it.isNotEmpty() } ?: getProperty(key) ?: default
}

val desktopConfig: DesktopConfig get() = DesktopConfig

/** The Realtime Database root, without a trailing slash. */
val FIREBASE_BASE_URL: String
    get() = DesktopConfig.setting("ESCHOOL_FIREBASE_BASE_URL", "firebase.databaseUrl").trimEnd('/')

val FIREBASE_API_KEY: String
    get() = DesktopConfig.setting("ESCHOOL_FIREBASE_API_KEY", "firebase.apiKey")
