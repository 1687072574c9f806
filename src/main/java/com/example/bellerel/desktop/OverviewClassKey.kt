/*
 * Pairs a class name with a section; as a data class it compares by both values.
 */
package com.example.bellerel.desktop

internal data class OverviewClassKey(val className: String, val section: String)
