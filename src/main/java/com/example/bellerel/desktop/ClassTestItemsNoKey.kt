package com.example.bellerel.desktop

internal object ClassTestItemsNoKey : (Any?) -> Void? {
    /**
     * Returns null for any item, whatever its type.
     */
    override fun invoke(it: Any?): Void? = null
}
