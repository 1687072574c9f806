package com.example.bellerel.desktop

import androidx.compose.runtime.MutableState

/**
 * Builds a list of (Staff, normalized embedding) pairs for all staff members
 * that have a registered face embedding. L2-normalizes each embedding once.
 */
fun staffEmbeddingPairs(staffList: MutableState<List<Staff>>): List<Pair<Staff, FloatArray>> =
    staffList.value.mapNotNull { s -> s.faceEmbedding?.let { s to l2Normalize(it) } }
