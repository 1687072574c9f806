/*
 * Shows a modal Swing message about a referral claim: a null error means success, and any other
 * value is shown as a warning with the reason.
 */
package com.example.bellerel.desktop

import javax.swing.JOptionPane

internal fun showReferralResult(claimError: String?) {
    if (claimError == null) {
        JOptionPane.showMessageDialog(
            null,
            "Referral code applied successfully.",
            "Referral",
            JOptionPane.INFORMATION_MESSAGE
        )
    } else {
        JOptionPane.showMessageDialog(
            null,
            "Referral not applied: $claimError",
            "Referral",
            JOptionPane.WARNING_MESSAGE
        )
    }
}
