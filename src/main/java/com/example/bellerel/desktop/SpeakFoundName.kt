package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

/**
 * Reads the flag at call time; nothing is spoken when it is false.
 */
suspend fun speakFoundName(foundName: String, isVoiceEnabled: MutableState<Boolean>) {
    if (isVoiceEnabled.value) speak(foundName)
}
