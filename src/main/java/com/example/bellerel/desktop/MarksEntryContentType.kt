package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student

class MarksEntryContentType(
    private val items: List<Student>
) : (Int) -> Any? {
    // All rows share the same (null) content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index before null is returned.
        items[index]
        return null
    }
}
