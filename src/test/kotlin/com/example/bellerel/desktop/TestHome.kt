package com.example.bellerel.desktop

import java.nio.file.Files

/**
 * Points user.home at a fresh folder, so settings files of one test never reach another, and
 * forgets the academic session a sign-in or profile save synced into the process.
 */
fun useFreshHome(): java.io.File {
    val home = Files.createTempDirectory("eschool-home").toFile()
    System.setProperty("user.home", home.absolutePath)
    Class.forName("com.example.bellerel.desktop.SessionPathsKt").getDeclaredField("sessionOverride")
        .apply { isAccessible = true }.set(null, null)
    return home
}
