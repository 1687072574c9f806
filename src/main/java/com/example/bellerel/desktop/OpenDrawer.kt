/*
 * Opens the scaffold's drawer; callers need a coroutine because opening suspends.
 */
package com.example.bellerel.desktop

import androidx.compose.material.ScaffoldState

class OpenDrawer(private val scaffoldState: ScaffoldState) {
    suspend fun open() {
        scaffoldState.drawerState.open()
    }
}
