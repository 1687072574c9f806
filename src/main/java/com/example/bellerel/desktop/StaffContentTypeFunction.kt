/*
 * Adapts a per-staff content-type function into an index-based lookup over the given list.
 */
package com.example.bellerel.desktop

class StaffContentTypeFunction(
    private val contentType: Function1<DesktopStaff, Any?>,
    private val items: List<DesktopStaff>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
