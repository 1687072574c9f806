package com.example.bellerel.desktop

/**
 * Two minutes in milliseconds: 2 * 60 * 1000 = 120000.
 */
private const val DRIVE_OAUTH_WAIT_MS = 2 * 60 * 1000L
