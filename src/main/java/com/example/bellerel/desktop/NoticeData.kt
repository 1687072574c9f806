/*
 * Serializable notice record; every field defaults to null, so any absent field decodes as null.
 */
package com.example.bellerel.desktop

import kotlinx.serialization.Serializable

@Serializable
data class NoticeData(
    val title: String? = null,
    val image: String? = null,
    val date: String? = null,
    val time: String? = null,
    val key: String? = null
)
