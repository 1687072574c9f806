/*
 * Tells the status callback that the Excel file held no data.
 */
package com.example.bellerel.desktop

internal fun reportNoData(onStatus: (String) -> Unit) {
    onStatus("No data found in Excel file.")
}
