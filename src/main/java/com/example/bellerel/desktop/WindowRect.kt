/*
 * Private immutable record of four integer edge coordinates, compared by value.
 */
package com.example.bellerel.desktop

private data class WindowRect(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
)
