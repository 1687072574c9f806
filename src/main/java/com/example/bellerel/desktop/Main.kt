/*
 * Starts the desktop app by running three start-up calls and then the Compose application. The
 * application opens one window whose content DesktopWindowContent builds from a shared
 * server-engine state and a coroutine scope.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import io.ktor.server.netty.NettyApplicationEngine

fun main() {
    DesktopRamProfile.ensurePackagedHeap()
    LibraryWarmup.start()
    FaceModelDownloadManager.prefetchOnAppStart()
    application {
        val serverState = remember { mutableStateOf<NettyApplicationEngine?>(null) }
        val scope = rememberCoroutineScope()
        // Closing the window first stops the engine held in serverState, if one is set, with zero
        // grace period and zero timeout, and only then exits the application.
        Window(
            onCloseRequest = {
                serverState.value?.stop(0, 0)
                exitApplication()
            },
            title = "eSchool Desktop",
            state = rememberWindowState(width = 1280.dp, height = 820.dp)
        ) {
            DesktopWindowContent(serverState, scope)(this)
        }
    }
}
