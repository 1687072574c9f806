package com.example.bellerel.desktop

/**
 * Default function for dashboard items; always returns null
 */
object DefaultItemKey : (DashboardItemData) -> Any? {
    /**
     * Every item maps to null, so no item carries its own key.
     */
    override fun invoke(item: DashboardItemData): Any? = null
}
