/*
 * Shows a blocking Swing input dialog for an optional referral code and returns it trimmed, or an
 * empty string when the dialog is cancelled.
 */
package com.example.bellerel.desktop

import javax.swing.JOptionPane

internal fun promptReferralCode(): String =
    JOptionPane.showInputDialog(
        null,
        "If another School Admin referred you, enter referral code now (optional):",
        "Referral Code",
        JOptionPane.QUESTION_MESSAGE
    )?.trim().orEmpty()
