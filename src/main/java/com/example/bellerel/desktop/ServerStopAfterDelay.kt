/*
 * Waits two seconds, then stops the held Netty server, if one is held, and clears it.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import io.ktor.server.netty.NettyApplicationEngine
import kotlinx.coroutines.delay

internal suspend fun stopServerAfterDelay(server: MutableState<NettyApplicationEngine?>) {
    delay(2_000)
    // Zero grace period and timeout.
    server.value?.stop(0, 0)
    server.value = null
}
