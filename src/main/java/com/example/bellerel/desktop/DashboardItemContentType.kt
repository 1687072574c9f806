package com.example.bellerel.desktop

/**
 * Default function for dashboard items; always returns null
 */
object DashboardItemContentType : (DashboardItemData) -> Any? {
    /**
     * Every item maps to null, so all items share one content type.
     */
    override fun invoke(item: DashboardItemData): Any? = null
}
