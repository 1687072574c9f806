/*
 * ObjectBox entity storing a last sync time per indexed key; id 0 marks an unsaved object.
 */
package com.example.bellerel.desktop

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index

@Entity
data class SyncMetadata(
    @Id var id: Long = 0,
    @Index var key: String? = null,
    var lastSyncTime: Long = 0
)
