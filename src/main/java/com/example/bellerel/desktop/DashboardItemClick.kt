/*
 * Click handler that passes the item's target screen to guardedNavigate.
 */
package com.example.bellerel.desktop

internal class DashboardItemClick(
    private val guardedNavigate: (Screen) -> Unit,
    private val item: DashboardItemData,
) : () -> Unit {
    override fun invoke() {
        guardedNavigate(item.targetScreen)
    }
}
