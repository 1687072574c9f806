/*
 * Immutable record pairing a name with a time string; isStaff defaults to false.
 */
package com.example.bellerel.desktop

data class RecognitionHistory(val name: String, val time: String, val isStaff: Boolean = false)
