/*
 * Tells the status callback that Excel upload is refused without a valid licence.
 */
package com.example.bellerel.desktop

internal fun reportLicenceRequired(onStatus: (String) -> Unit) {
    onStatus("Licence Key Required. Excel upload is not allowed without a valid licence.")
}
