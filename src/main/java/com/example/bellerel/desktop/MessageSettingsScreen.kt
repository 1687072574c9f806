/*
 * Loads, edits and saves a school's message channel and WhatsApp Cloud API settings, and can test
 * the API settings. The screen reads the channel type and the API config once per school id and
 * token, and keeps every field in its own remembered state. When Save or Test is pressed, it
 * builds a trimmed WhatsAppApiConfig from those states. Save sends a JSON PATCH through
 * saveMessageSettings; Test calls testWhatsAppApiConnection and shows the text it returns. Both
 * buttons share one busy flag, so each is disabled while either job runs.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Writes the channel and the WhatsApp Cloud API fields under {schoolId}/settings, keeping its other keys. */
internal suspend fun saveMessageSettings(schoolId: String, authToken: String, channel: MessageChannel, config: WhatsAppApiConfig) {
    // The auth token travels as a query parameter. The response isn't read, so a caller learns of
    // a failure only through an exception.
    httpClient.patch("$FIREBASE_BASE_URL/$schoolId/settings.json?auth=$authToken") {
        contentType(ContentType.Application.Json)
        // The API fields are written whatever the channel, so switching away from WHATSAPP_API
        // keeps them stored. Every value is trimmed again here, so callers passing untrimmed text
        // still store trimmed values.
        setBody(buildJsonObject {
            put(KEY_MESSAGE_TYPE, channel.value)
            put(KEY_WA_API_PHONE_NUMBER_ID, config.phoneNumberId.trim())
            put(KEY_WA_API_ACCESS_TOKEN, config.accessToken.trim())
            put(KEY_WA_API_BASE_URL, config.baseUrl.trim())
            put(KEY_WA_API_TEMPLATE_NAME, config.templateName.trim())
            put(KEY_WA_API_TEMPLATE_LANGUAGE, config.templateLanguage.trim())
        })
    }
}

/** Screen.MessageSettings: the message channel and the WhatsApp Cloud API settings, with a test call. */
@Composable
internal fun MessageSettingsScreen(schoolId: String, authToken: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // These are placeholders shown before loading ends: WHATSAPP, the default base URL and "en".
    // The loaded values replace them.
    val channel = remember { mutableStateOf(MessageChannel.WHATSAPP) }
    val phoneNumberId = remember { mutableStateOf("") }
    val accessToken = remember { mutableStateOf("") }
    val baseUrl = remember { mutableStateOf(DEFAULT_WA_API_BASE_URL) }
    val templateName = remember { mutableStateOf("") }
    val templateLanguage = remember { mutableStateOf("en") }
    val isLoading = remember { mutableStateOf(true) }
    val isBusy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }

    // Re-runs when the school id or token changes. isLoading hides the form until both the channel
    // type and the config have been read.
    LaunchedEffect(schoolId, authToken) {
        isLoading.value = true
        val type = loadMessageChannelType(schoolId, authToken)
        // A stored type that matches no entry's value falls back to WHATSAPP.
        channel.value = MessageChannel.entries.firstOrNull { it.value == type } ?: MessageChannel.WHATSAPP
        val cfg = loadWhatsAppApiConfig(schoolId, authToken)
        phoneNumberId.value = cfg.phoneNumberId
        accessToken.value = cfg.accessToken
        baseUrl.value = cfg.baseUrl
        templateName.value = cfg.templateName
        templateLanguage.value = cfg.templateLanguage
        isLoading.value = false
    }

    // Reads the states at call time, so Save and Test use whatever the fields hold when pressed,
    // trimmed.
    fun currentConfig() = WhatsAppApiConfig(
        phoneNumberId = phoneNumberId.value.trim(),
        accessToken = accessToken.value.trim(),
        baseUrl = baseUrl.value.trim(),
        templateName = templateName.value.trim(),
        templateLanguage = templateLanguage.value.trim()
    )

    ScreenFrame("Message Settings", onBack) {
        if (isLoading.value) {
            CircularProgressIndicator()
            // Returning from the ScreenFrame lambda skips the whole form while loading, leaving
            // only the spinner.
            return@ScreenFrame
        }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            Text("Message channel", style = MaterialTheme.typography.h6)
            // Each channel gets a row where a click on either the row or its radio button selects
            // that channel.
            MessageChannel.entries.forEach { option ->
                Row(
                    Modifier.fillMaxWidth().selectable(selected = channel.value == option, onClick = { channel.value = option }),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = channel.value == option, onClick = { channel.value = option })
                    Text(option.label)
                }
            }
            // The API fields show only for WHATSAPP_API, but their states keep their values and
            // Save sends them with any channel.
            if (channel.value == MessageChannel.WHATSAPP_API) {
                Spacer(Modifier.height(12.dp))
                Text("WhatsApp Cloud API", style = MaterialTheme.typography.h6)
                OutlinedTextField(phoneNumberId.value, { phoneNumberId.value = it }, Modifier.fillMaxWidth(), label = { Text("Phone Number ID") }, singleLine = true)
                OutlinedTextField(
                    accessToken.value, { accessToken.value = it }, Modifier.fillMaxWidth(), label = { Text("Access Token") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation()
                )
                OutlinedTextField(baseUrl.value, { baseUrl.value = it }, Modifier.fillMaxWidth(), label = { Text("API Base URL") }, singleLine = true)
                OutlinedTextField(templateName.value, { templateName.value = it }, Modifier.fillMaxWidth(), label = { Text("Template Name (approved in Meta)") }, singleLine = true)
                OutlinedTextField(templateLanguage.value, { templateLanguage.value = it }, Modifier.fillMaxWidth(), label = { Text("Template Language") }, singleLine = true)
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    enabled = !isBusy.value,
                    onClick = {
                        scope.launch {
                            isBusy.value = true
                            // The exception is caught, so isBusy is reset after both success and
                            // failure and the status shows either outcome.
                            status.value = try {
                                saveMessageSettings(schoolId, authToken, channel.value, currentConfig())
                                "Settings saved."
                            } catch (e: Exception) {
                                "Save failed: ${e.message}"
                            }
                            isBusy.value = false
                        }
                    }
                ) { Text("Save") }
                if (channel.value == MessageChannel.WHATSAPP_API) {
                    OutlinedButton(
                        enabled = !isBusy.value,
                        onClick = {
                            scope.launch {
                                isBusy.value = true
                                // "Testing..." shows first. It is then replaced by the text the
                                // test returns, or by the exception's message, or by "Connection
                                // failed" when that message is null.
                                status.value = "Testing..."
                                status.value = try {
                                    testWhatsAppApiConnection(currentConfig())
                                } catch (e: Exception) {
                                    e.message ?: "Connection failed"
                                }
                                isBusy.value = false
                            }
                        }
                    ) { Text("Test Connection") }
                }
            }
            // The status text stays until the next Save or Test and is shown only when not blank.
            if (status.value.isNotBlank()) {
                Spacer(Modifier.height(12.dp))
                Text(status.value)
            }
        }
    }
}
