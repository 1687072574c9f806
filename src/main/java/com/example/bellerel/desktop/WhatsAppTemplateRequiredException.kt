package com.example.bellerel.desktop

/**
 * Thrown by the Cloud API sender when Meta asks for an approved template.
 */
internal class WhatsAppTemplateRequiredException(message: String) : Exception(message)
