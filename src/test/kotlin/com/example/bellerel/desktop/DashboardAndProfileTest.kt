package com.example.bellerel.desktop

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DashboardAndProfileTest {
    @Test
    fun savedThemeIsTheOneLoaded() {
        useFreshHome()
        assertEquals(DEFAULT_THEME_HEX, loadDesktopTheme())
        saveDesktopTheme("#2E7D32")
        assertEquals("#2E7D32", loadDesktopTheme())
    }
}
