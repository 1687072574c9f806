package com.example.bellerel.desktop

/**
 * value holds the lowercase key, label the display text.
 */
internal enum class MessageChannel(val value: String, val label: String) {
    SMS("sms", "Text (Secondary App / Desktop N/A)"),
    WHATSAPP("whatsapp", "WhatsApp (Desktop Web / Secondary App)"),
    WHATSAPP_API("whatsapp_api", "WhatsApp API");
}
