/*
 * Pairs a StaffCandidate with the text shown for it.
 */
package com.example.bellerel.desktop

internal data class StaffSchoolChoice(
    val candidate: StaffCandidate,
    val label: String
) {
    /**
     * Anything that renders this object through toString shows only the label.
     */
    override fun toString(): String = label
}
