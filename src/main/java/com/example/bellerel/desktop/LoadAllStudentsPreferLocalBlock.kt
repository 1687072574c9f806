package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.Student

import java.util.ArrayList

/**
 * Returns every student of the school, sorted by name through
 * [StudentDataSync.sortedByName].
 *
 * Reads from the local cache via [StudentDataSync.loadAllLocalStudents] when it
 * has any students. Otherwise every existing class/section bucket is enumerated
 * via [StudentDataSync.listClassSectionsShallow] and each bucket is loaded
 * through [StudentDataSync.getStudents].
 */
internal suspend fun loadAllStudentsPreferLocalBlock(
    schoolId: String,
    authToken: String,
): List<Student> {
    if (schoolId.isBlank()) return emptyList()

    // Try the bulk local read first; a populated cache needs no network request.
    val bulkLocal = StudentDataSync.loadAllLocalStudents(schoolId)
    // Any cached student at all wins. A partially filled cache is returned as is, and the network
    // is never consulted.
    if (bulkLocal.isNotEmpty()) return StudentDataSync.sortedByName(bulkLocal)
    // The token is needed only for the network path. The local read above works without it.
    if (authToken.isBlank()) return emptyList()

    // Cache gap: enumerate every class/section bucket and load each one.
    val keys = StudentDataSync.listClassSectionsShallow(schoolId, authToken)
    val studentsByName = ArrayList<Student>()
    // Buckets load one after another, so total time grows with the number of sections.
    for (key in keys) {
        studentsByName.addAll(StudentDataSync.getStudents(schoolId, key.className, key.section, authToken))
    }
    return StudentDataSync.sortedByName(studentsByName)
}
