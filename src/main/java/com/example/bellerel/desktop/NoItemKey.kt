package com.example.bellerel.desktop

// Default per-item lambda: yields null for every item.
object NoItemKey : (Any?) -> Void? {
    /**
     * Void has no instances, so null is the only value this can return.
     */
    override fun invoke(item: Any?): Void? = null
}
