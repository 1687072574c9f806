package com.example.bellerel.desktop

/**
 * Private, so only code in this file can construct it or name it.
 */
private class WhatsAppTemplateRequiredException(message: String) : Exception(message)
