package com.example.bellerel.desktop

import kotlinx.serialization.json.JsonObject

/**
 * The school's staff from the `staffs` node, each with its key as id, sorted by name. An entry
 * that fails to decode is dropped alone; no answer gives an empty list.
 */
suspend fun loadSchoolStaff(schoolId: String, authToken: String): List<DesktopStaff> {
    val json = StaffRemote.fetchBySchoolId(schoolId, authToken) ?: return emptyList()
    return json.mapNotNull { (key, value) ->
        (value as? JsonObject)?.let {
            runCatching { jsonConfig.decodeFromJsonElement(DesktopStaff.serializer(), it) }.getOrNull()
        }?.copy(id = key)
    }.sortedWith(StaffByNameComparator())
}
