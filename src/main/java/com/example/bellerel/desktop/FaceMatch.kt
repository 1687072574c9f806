/*
 * Pairs a matched student with the similarity score of the match.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student

internal data class FaceMatch(
    val student: Student,
    val similarity: Float,
)
