/*
 * Bundles an update policy with availability, a forced-update flag and the optional number of
 * grace days left.
 */
package com.example.bellerel.desktop

data class DesktopUpdateStatus(
    val policy: DesktopUpdatePolicy,
    val isUpdateAvailable: Boolean,
    val isForceRequired: Boolean,
    val daysRemainingInGrace: Int?,
)
