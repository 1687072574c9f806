/*
 * Holds the settings for sending WhatsApp messages, with checks on whether they can be used.
 */
package com.example.bellerel.desktop

data class WhatsAppApiConfig(
    val phoneNumberId: String = "",
    val accessToken: String = "",
    val baseUrl: String = DEFAULT_WA_API_BASE_URL,
    val templateName: String = "",
    val templateLanguage: String = "en"
) {
    /**
     * Ready only when both phoneNumberId and accessToken contain non-whitespace text; baseUrl and
     * the template are not checked.
     */
    fun isReady(): Boolean = phoneNumberId.isNotBlank() && accessToken.isNotBlank()
    fun hasTemplate(): Boolean = templateName.isNotBlank()
    /**
     * A blank baseUrl falls back to the default, and all trailing slashes are stripped, so "a/b//"
     * becomes "a/b".
     */
    fun normalizedBase(): String = baseUrl.ifBlank { DEFAULT_WA_API_BASE_URL }.trimEnd('/')
}
