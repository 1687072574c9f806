package com.example.bellerel.desktop

/**
 * Default content type function that returns null for every item
 */
private object DefaultContentType : (Any?) -> Any? {
    /**
     * Gives every item the same null content type, whatever its value.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
