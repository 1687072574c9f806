/*
 * Both functions call speak with the name only while their voice state currently holds true.
 */
package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

internal fun speakIfEnabled(
    name: String,
    voiceEnabled: MutableState<Boolean>
) {
    if (voiceEnabled.value) {
        speak(name)
    }
}

/**
 * Same check as speakIfEnabled, but it is declared suspend, so callers need a coroutine.
 */
suspend fun speakFoundName(foundName: String, isVoiceEnabled: MutableState<Boolean>) {
    if (isVoiceEnabled.value) speak(foundName)
}
