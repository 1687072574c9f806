package com.example.bellerel.desktop

import java.util.LinkedHashSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun StudentDataSync.identityKeysPreferLocal(
    schoolId: String,
    authToken: String
): Set<String> = withContext(Dispatchers.IO) {
    if (schoolId.isBlank()) return@withContext emptySet()
    val local = loadAllLocalStudents(schoolId)
    if (local.isNotEmpty()) {
        return@withContext local.mapNotNull { student ->
            val c = student.classes.orEmpty().trim()
            val s = student.section.orEmpty().trim()
            val sr = student.srNo.orEmpty().trim()
            // Students missing a class, section or srNo are skipped, so this set can be smaller
            // than the local student count.
            if (c.isEmpty() || s.isEmpty() || sr.isEmpty()) null
            else "${c.lowercase()}|${s.lowercase()}|${sr.lowercase()}"
        }.toSet()
    }
    if (authToken.isBlank()) return@withContext emptySet()
    // Duplicate keys collapse here. For example, " Ten ", "B", "012" becomes "ten|b|012", the same
    // form as the local keys.
    val out = LinkedHashSet<String>()
    listClassSectionsShallow(schoolId, authToken).forEach { key ->
        listSectionSrKeys(schoolId, key.className, key.section, authToken).forEach { sr ->
            out.add(
                "${key.className.trim().lowercase()}|${key.section.trim().lowercase()}|${sr.trim().lowercase()}"
            )
        }
    }
    out
}
