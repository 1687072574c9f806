/*
 * Pairs a possibly null face embedding vector with whether a face was detected.
 */
package com.example.bellerel.desktop

data class FaceEmbedOutcome(
    val embedding: FloatArray?,
    val faceDetected: Boolean
)
