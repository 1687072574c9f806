/*
 * Keeps one BoxStore for the whole process, built lazily in a fixed home-directory folder. init
 * must run before getStore or store, which throw until then; isReady reports whether it has.
 */
package com.example.bellerel.desktop

import io.objectbox.BoxStore
import java.io.File

// ═══════════════════════════════════════════════════════════════
//  OBJECTBOX INITIALIZATION
// ═══════════════════════════════════════════════════════════════

object ObjectBox {
    @Volatile private var boxStore: BoxStore? = null

    fun getStore(): BoxStore = boxStore ?: error("ObjectBox is not initialized yet")
    val store: BoxStore
        @JvmName("storeProperty") get() = getStore()
    fun isReady(): Boolean = boxStore != null

    @Synchronized
    fun init() {
        // Repeated init calls return early and keep the first store.
        if (boxStore != null) return

        // A missing folder is created, including parents, before the store is built.
        val dbDir = File(System.getProperty("user.home"), ".eschool_rpg_database")
        if (!dbDir.exists()) dbDir.mkdirs()

        boxStore = MyObjectBox.builder()
            .directory(dbDir)
            .build()
    }
}
