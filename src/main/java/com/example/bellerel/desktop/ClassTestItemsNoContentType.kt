/*
 * A shared function object that maps every item, null included, to null.
 */
package com.example.bellerel.desktop

internal object ClassTestItemsNoContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
