/*
 * Ends a login attempt by clearing the loading flag and zeroing the attempt time.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

internal fun resetLoginState(
    isLoginLoading: MutableState<Boolean>,
    loginAttemptEpochMs: MutableState<Long>
) {
    isLoginLoading.value = false
    loginAttemptEpochMs.value = 0L
}
