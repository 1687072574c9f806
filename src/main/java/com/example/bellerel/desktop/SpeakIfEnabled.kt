package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

internal fun speakIfEnabled(
    name: String,
    voiceEnabled: MutableState<Boolean>
) {
    // The flag is read at call time, so toggles apply immediately.
    if (voiceEnabled.value) {
        speak(name)
    }
}
