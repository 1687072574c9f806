package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student

class StudentListContentType(
    private val items: List<Student>,
) : (Int) -> Any? {
    // All items share the default (null) content type.
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, though the item is unused.
        items[index]
        return null
    }
}
