package com.example.bellerel.desktop

private fun resetLoginLoading(
    isLoginLoading: androidx.compose.runtime.MutableState<Boolean>,
    loginAttemptEpochMs: androidx.compose.runtime.MutableState<Long>
) {
    isLoginLoading.value = false
    loginAttemptEpochMs.value = 0L
}
