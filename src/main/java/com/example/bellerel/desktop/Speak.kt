package com.example.bellerel.desktop

/**
 * Says the text aloud through the system's speech, without waiting for it: Windows' speech
 * synthesizer (System.Speech through PowerShell), elsewhere espeak-ng. Without either nothing is
 * said.
 */
fun speak(text: String) {
    if (text.isBlank()) return
    val windows = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)
    val command = if (windows) {
        val quoted = "'" + text.replace("'", "''") + "'"
        listOf(
            "powershell", "-NoProfile", "-NonInteractive", "-Command",
            "Add-Type -AssemblyName System.Speech; (New-Object System.Speech.Synthesis.SpeechSynthesizer).Speak($quoted)"
        )
    } else {
        listOf("espeak-ng", "--", text)
    }
    runCatching {
        ProcessBuilder(command)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
    }
}
