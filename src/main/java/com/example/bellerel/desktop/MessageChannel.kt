package com.example.bellerel.desktop

/**
 * value is what settings/[KEY_MESSAGE_TYPE] holds for the channel, label the display text.
 */
internal enum class MessageChannel(val value: String, val label: String) {
    SMS(VALUE_TYPE_SMS, "Text (Secondary App / Desktop N/A)"),
    WHATSAPP(VALUE_TYPE_WHATSAPP, "WhatsApp (Desktop Web / Secondary App)"),
    WHATSAPP_API(VALUE_TYPE_WHATSAPP_API, "WhatsApp API");
}
