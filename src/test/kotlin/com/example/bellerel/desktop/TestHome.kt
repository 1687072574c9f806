package com.example.bellerel.desktop

import java.nio.file.Files

/** Points user.home at a fresh folder, so settings files of one test never reach another. */
fun useFreshHome(): java.io.File {
    val home = Files.createTempDirectory("eschool-home").toFile()
    System.setProperty("user.home", home.absolutePath)
    return home
}
