/*
 * Ends a stalled login. If a login is loading with a nonzero attempt time, it waits 90 seconds. If
 * both still hold, it resets them, drops the pending Google code verifier, stops the local server
 * and warns the user.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState
import io.ktor.server.netty.NettyApplicationEngine
import javax.swing.JOptionPane
import kotlinx.coroutines.delay

internal suspend fun loginTimeoutWatch(
	isLoginLoading: MutableState<Boolean>,
	loginAttemptEpochMs: MutableState<Long>,
	serverState: MutableState<NettyApplicationEngine?>,
) {
	if (!(isLoginLoading.value && loginAttemptEpochMs.value != 0L)) return

	delay(90_000)

	// The states may change during the delay, so they are checked again; if either is cleared,
	// nothing is reset.
	if (isLoginLoading.value && loginAttemptEpochMs.value != 0L) {
		isLoginLoading.value = false
		loginAttemptEpochMs.value = 0L
		setPendingGoogleCodeVerifier(null)
		// Zero grace and timeout periods mean the server stops at once.
		serverState.value?.stop(0L, 0L)
		serverState.value = null

		JOptionPane.showMessageDialog(
			null,
			"Login timed out. Please retry.\n\nIf browser opened but app did not continue,\ncheck redirect URI and network.",
			"Login Timeout",
			JOptionPane.WARNING_MESSAGE,
		)
	}
}
