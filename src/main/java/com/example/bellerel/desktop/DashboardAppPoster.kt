/*
 * Delegates to fetchDesktopAppPoster with the auth token, returning its poster or null.
 */
package com.example.bellerel.desktop

internal suspend fun dashboardAppPoster(authToken: String): AppPosterData? {
    return fetchDesktopAppPoster(authToken)
}
