/*
 * Connects a desktop user's Google Drive through a browser OAuth sign-in and uploads image files
 * into named Drive folders. Client secrets come from a configured client ID, else a classpath
 * credentials.json, else a file found on disk, and they feed a GoogleAuthorizationCodeFlow whose
 * tokens persist in a home-folder token directory keyed by the login email. getDriveService reuses
 * a stored credential or runs a PKCE sign-in: it starts a local callback server, opens the
 * browser, and polls shared atomic references until a code or error arrives or two minutes pass.
 * Each upload first checks canUpload, then finds or creates its folder and creates the file,
 * returning a sealed result instead of throwing.
 */
package com.example.bellerel.desktop

import com.google.api.client.auth.oauth2.Credential
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport
import com.google.api.client.http.FileContent
import com.google.api.client.http.GenericUrl
import com.google.api.client.json.gson.GsonFactory
import com.google.api.client.util.store.FileDataStoreFactory
import com.google.api.services.drive.Drive
import io.ktor.http.ContentType
import io.ktor.server.application.call
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * How long the Drive sign-in waits for the browser's callback: two minutes.
 */
private const val DRIVE_OAUTH_WAIT_MS = 2 * 60 * 1000L

/**
 * The object holds only constants; every call builds a new flow and transport, so the token
 * directory is the only state carried between calls.
 */
object DesktopGoogleDriveService {
    private const val APPLICATION_NAME = "SchoolSathi Pro Desktop"
    private val JSON_FACTORY = GsonFactory.getDefaultInstance()
    /**
     * Only drive.file is requested from the flow, so Drive access covers files this app creates or
     * opens, which also limits what findFolder can see.
     */
    private val SCOPES = listOf("https://www.googleapis.com/auth/drive.file")
    private const val CREDENTIALS_FILE_PATH = "/credentials.json" // Classpath resource fallback.

    /**
     * Outcomes of requestDriveAccess: CredentialsMissing when neither a client ID nor a loadable
     * secrets file exists, Failed with a user-facing message otherwise.
     */
    sealed class DriveAccessResult {
        data object Granted : DriveAccessResult()
        data object CredentialsMissing : DriveAccessResult()
        data class Failed(val message: String) : DriveAccessResult()
    }

    /**
     * PermissionRequired is returned before any network call when canUpload is false; Failed
     * carries the exception message.
     */
    sealed class DriveUploadResult {
        data class Success(val fileId: String) : DriveUploadResult()
        data object PermissionRequired : DriveUploadResult()
        data class Failed(val message: String) : DriveUploadResult()
    }

    /**
     * mkdirs runs on every call, so callers get an existing folder unless creation fails; this
     * same folder backs the flow's FileDataStoreFactory.
     */
    private fun getTokensDirectory(): File {
        val home = System.getProperty("user.home")
        val dir = File(home, ".eschool_rpg_drive_tokens")
        dir.mkdirs()
        return dir
    }

    /**
     * True when a client ID is set or a secrets source parses; the fallback path re-reads and
     * parses the secrets on every call.
     */
    fun hasCredentialsConfigured(): Boolean {
        return GOOGLE_CLIENT_ID.isNotBlank() || loadClientSecrets() != null
    }

    /**
     * Any exception, including a transport or secrets failure, counts as no credential; a null or
     * blank email looks up the shared "user" id.
     */
    fun hasStoredCredential(userEmail: String? = null): Boolean {
        return try {
            val flow = buildAuthorizationFlow() ?: return false
            flow.loadCredential(resolveUserId(userEmail)) != null
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Both isGoogleDriveAccessEnabled and a stored token must hold; this never starts a sign-in,
     * so uploads without a token return PermissionRequired rather than opening a browser.
     */
    fun canUpload(userEmail: String? = null): Boolean {
        return isGoogleDriveAccessEnabled() && hasStoredCredential(userEmail)
    }

    /**
     * Runs on the IO dispatcher because getDriveService can block up to two minutes waiting for
     * the browser callback; a blank email fails before configuration is checked.
     */
    suspend fun requestDriveAccess(userEmail: String? = null): DriveAccessResult = withContext(Dispatchers.IO) {
        val email = userEmail?.trim().orEmpty()
        if (email.isBlank()) {
            return@withContext DriveAccessResult.Failed("Login email not found. Please sign out and login again.")
        }
        if (!hasCredentialsConfigured()) {
            return@withContext DriveAccessResult.CredentialsMissing
        }

        try {
            getDriveService(email)
            DriveAccessResult.Granted
        } catch (e: Exception) {
            e.printStackTrace()
            val msg = when {
                // A failed bind of the local callback server reports this text, so it is turned
                // into a hint naming the redirect port.
                e.message?.contains("Address already in use", ignoreCase = true) == true ->
                    "Port ${resolveGoogleRedirectConfig().port} already in use. Close other SchoolSathi windows and retry."
                e.message?.contains("redirect_uri_mismatch", ignoreCase = true) == true ->
                    "Google OAuth redirect mismatch. Ensure ${GOOGLE_REDIRECT_URI} is added in Google Cloud Console."
                else -> e.message ?: "Google Drive authorization failed"
            }
            DriveAccessResult.Failed(msg)
        }
    }

    /**
     * With no email every file in the token folder is deleted; with an email, the flow's stored
     * entry for that id is removed and any token file whose name contains the id is deleted too.
     */
    fun revokeDriveAccess(userEmail: String? = null) {
        try {
            val tokenDir = getTokensDirectory()
            // getTokensDirectory has just called mkdirs, so this returns early only if creation
            // failed.
            if (!tokenDir.exists()) return

            if (userEmail.isNullOrBlank()) {
                tokenDir.listFiles()?.forEach { it.delete() }
            } else {
                val userId = resolveUserId(userEmail)
                // runCatching keeps a failing flow build or store delete from skipping the file
                // sweep below.
                runCatching {
                    buildAuthorizationFlow()?.credentialDataStore?.delete(userId)
                }
                tokenDir.listFiles()?.forEach { file ->
                    if (file.name.contains(userId, ignoreCase = true)) {
                        file.delete()
                    }
                }
            }
        } catch (e: Throwable) {
            // Best-effort cleanup; failures are ignored.
        }
    }

    /**
     * Checks six directories, the working directory and up to five ancestors, for a Gradle
     * settings file; e.g. from /p/desktop it checks /p/desktop, then /p, and returns null on
     * reaching the filesystem root.
     */
    private fun findProjectRoot(): File? {
        var current = File(System.getProperty("user.dir"))
        repeat(6) {
            if (File(current, "settings.gradle.kts").exists() || File(current, "settings.gradle").exists()) {
                return current
            }
            current = current.parentFile ?: return null
        }
        return null
    }

    /**
     * Search order: the path in the environment variable if it names an existing file, then the
     * home-folder file, then desktop/, app/ and the bare credentials.json under each root in turn.
     */
    private fun resolveCredentialsFile(): File? {
        val explicitPath = System.getenv("ESCHOOL_GOOGLE_CREDENTIALS_PATH")?.trim().orEmpty()
        if (explicitPath.isNotBlank()) {
            val explicitFile = File(explicitPath)
            if (explicitFile.exists() && explicitFile.isFile) return explicitFile
        }

        val userDir = File(System.getProperty("user.dir"))
        // Roots are tried as project root, working directory, then its parent; distinctBy on the
        // canonical path drops repeats when the project root is the working directory.
        val roots = listOfNotNull(findProjectRoot(), userDir, userDir.parentFile)
            .distinctBy { it.canonicalPath }

        val relativeCandidates = listOf(
            "desktop/credentials.json",
            "app/credentials.json",
            "credentials.json"
        )

        val homeCandidates = listOf(
            File(System.getProperty("user.home"), ".eschool_rpg_google_credentials.json")
        )

        // Home candidates come first, so a file in the home folder wins over any project copy;
        // e.g. run from /p/desktop, /p/desktop/credentials.json is tried before
        // /p/app/credentials.json.
        return (homeCandidates + roots.flatMap { root -> relativeCandidates.map { File(root, it) } })
            .firstOrNull { it.exists() && it.isFile }
    }

    /**
     * Precedence is the configured client ID, then the classpath resource, then a disk file; a
     * classpath resource that fails to parse yields null without falling back to disk files.
     */
    private fun loadClientSecrets(): GoogleClientSecrets? {
        val clientId = GOOGLE_CLIENT_ID.trim()
        val clientSecret = GOOGLE_CLIENT_SECRET.trim()

        if (clientId.isNotBlank()) {
            // Configured client is registered as a web client whose redirect URI
            // points to the local callback handler.
            val redirectUri = GOOGLE_REDIRECT_URI
            val details = GoogleClientSecrets.Details().apply {
                this.clientId = clientId
                this.clientSecret = clientSecret
                this.authUri = GOOGLE_AUTHORIZE_URL
                this.tokenUri = GOOGLE_TOKEN_URL
                this.redirectUris = listOf(redirectUri)
            }
            // The in-memory secrets go under the web section with a single redirect URI, matching
            // the local callback handler.
            return GoogleClientSecrets().setWeb(details)
        }

        val resourceStream = object {}.javaClass.getResourceAsStream(CREDENTIALS_FILE_PATH)
        if (resourceStream != null) {
            return runCatching {
                resourceStream.use { GoogleClientSecrets.load(JSON_FACTORY, InputStreamReader(it)) }
            }.getOrNull()
        }

        val secretsFile = resolveCredentialsFile()
        return if (secretsFile != null) {
            runCatching {
                secretsFile.inputStream().use { GoogleClientSecrets.load(JSON_FACTORY, InputStreamReader(it)) }
            }.getOrNull()
        } else {
            null
        }
    }

    /**
     * Returns null when no secrets load; offline access asks Google for a refresh token, so stored
     * credentials outlive the short-lived access token.
     */
    private fun buildAuthorizationFlow(): GoogleAuthorizationCodeFlow? {
        val httpTransport = GoogleNetHttpTransport.newTrustedTransport()
        val clientSecrets = loadClientSecrets() ?: return null
        
        return GoogleAuthorizationCodeFlow.Builder(
            httpTransport, JSON_FACTORY, clientSecrets, SCOPES
        )
            .setDataStoreFactory(FileDataStoreFactory(getTokensDirectory()))
            .setTokenServerUrl(GenericUrl(GOOGLE_TOKEN_URL))
            .setAccessType("offline")
            .build()
    }

    private fun resolveUserId(userEmail: String?): String {
        return userEmail?.trim()?.takeIf { it.isNotEmpty() } ?: "user"
    }

    /**
     * Returns any stored credential for the id; otherwise it needs a configured client ID, since a
     * secrets file alone cannot start this browser flow, and blocks the calling thread up to
     * DRIVE_OAUTH_WAIT_MS.
     */
    private fun authorizeDriveAccess(flow: GoogleAuthorizationCodeFlow, email: String): Credential {
        val userId = resolveUserId(email)

        flow.loadCredential(userId)?.let { existing ->
            return existing
        }

        if (GOOGLE_CLIENT_ID.isBlank()) {
            throw IOException("Google Client ID missing. Set google.clientId in desktop/local.properties.")
        }

        val redirectConfig = resolveGoogleRedirectConfig()

        // Browser authorization with PKCE code exchange, requesting the drive.file scope;
        // the authorization code is received by a local callback server.
        val redirectUri = redirectConfig.uri
        // A fresh random state per attempt; the callback ignores any request whose state differs,
        // so stray hits on the port cannot set a code.
        val state = "drive_" + UUID.randomUUID()
        // The verifier stays in this method and is sent only at token exchange; only its S256
        // challenge travels in the browser URL.
        val codeVerifier = generateOAuthCodeVerifier()
        val codeChallenge = generateOAuthCodeChallenge(codeVerifier)
        // These references carry the callback's results from the server's request thread to the
        // polling loop on this thread.
        val authCodeRef = AtomicReference<String?>(null)
        val authErrorRef = AtomicReference<String?>(null)
        // Wider than SCOPES: openid, email and profile are requested alongside drive.file, and
        // include_granted_scopes keeps earlier grants.
        val scope = "openid email profile https://www.googleapis.com/auth/drive.file"
        val authUrl = buildString {
            append(GOOGLE_AUTHORIZE_URL)
            append("?client_id=").append(URLEncoder.encode(GOOGLE_CLIENT_ID, StandardCharsets.UTF_8))
            append("&redirect_uri=").append(URLEncoder.encode(redirectUri, StandardCharsets.UTF_8))
            append("&response_type=code")
            append("&scope=").append(URLEncoder.encode(scope, StandardCharsets.UTF_8))
            append("&state=").append(URLEncoder.encode(state, StandardCharsets.UTF_8))
            append("&code_challenge=").append(URLEncoder.encode(codeChallenge, StandardCharsets.UTF_8))
            append("&code_challenge_method=S256")
            append("&access_type=offline")
            // prompt=consent together with offline access makes Google issue a refresh token even
            // when the user consented before.
            append("&prompt=consent")
            append("&login_hint=").append(URLEncoder.encode(email, StandardCharsets.UTF_8))
            append("&include_granted_scopes=true")
        }

        // start(wait = false) returns at once so this thread can open the browser and poll; a port
        // already in use throws here, before the try, and is mapped in requestDriveAccess.
        val server = embeddedServer(Netty, port = redirectConfig.port) {
            routing {
                get(redirectConfig.callbackPath) {
                    val returnedState = call.parameters["state"]
                    if (returnedState != state) {
                        call.respondText("Invalid OAuth state")
                        return@get
                    }

                    call.parameters["error"]?.let { authErrorRef.set(it) }
                    // error_description, when present, overwrites error, so the polling loop
                    // reports the description rather than the bare code.
                    call.parameters["error_description"]?.let { authErrorRef.set(it) }
                    call.parameters["code"]?.let { authCodeRef.set(it) }

                    // Google's error answer (e.g. access_denied) must not read as connected.
                    val page = if (call.parameters["error"] != null) {
                        oauthCallbackPageHtml(false, "Google Drive not connected", "Google answered: ${call.parameters["error"]}")
                    } else {
                        "<html><body><h3>Google Drive connected</h3><p>Is tab ko band karke SchoolSathi Pro par wapas jayein.</p></body></html>"
                    }
                    call.respondText(page, contentType = ContentType.Text.Html)
                }
            }
        }.start(wait = false)

        // The finally block stops the server on success, error or timeout, freeing the port for
        // the next attempt.
        try {
            openInBrowser(URI(authUrl))

            // Polls every 250 ms for two minutes, roughly 480 checks before timing out.
            val timeoutAt = System.currentTimeMillis() + DRIVE_OAUTH_WAIT_MS
            while (System.currentTimeMillis() < timeoutAt) {
                // The error is checked before the code, so a callback carrying both still fails.
                authErrorRef.get()?.let { error ->
                    val detailedError = if (error.contains("redirect_uri_mismatch", ignoreCase = true)) {
                        "redirect_uri_mismatch: Add $redirectUri in Google Cloud Console for client $GOOGLE_CLIENT_ID."
                    } else {
                        "Google auth error: $error"
                    }
                    throw IOException(detailedError)
                }

                val authCode = authCodeRef.get()
                if (!authCode.isNullOrBlank()) {
                    // runBlocking bridges to the suspend exchange because this method is not
                    // suspending; a null result becomes an IOException.
                    val tokens = runBlocking {
                        exchangeGoogleAuthCodeForOAuthTokens(authCode, codeVerifier)
                    } ?: throw IOException("Failed to exchange Google auth code for Drive tokens.")

                    // Wrapping the tokens in a GoogleTokenResponse lets the flow store them;
                    // optional fields are copied only when present.
                    val tokenResponse = GoogleTokenResponse().apply {
                        accessToken = tokens.accessToken
                        tokens.refreshToken?.let { refreshToken = it }
                        tokens.expiresInSeconds?.let { expiresInSeconds = it }
                        tokens.scope?.let { this.scope = it }
                        tokens.tokenType?.let { tokenType = it }
                    }
                    // Persisting under userId is what lets later hasStoredCredential and canUpload
                    // calls succeed without a browser.
                    return flow.createAndStoreCredential(tokenResponse, userId)
                }

                Thread.sleep(250)
            }

            throw IOException("Google Drive authorization timed out.")
        } finally {
            server.stop(gracePeriodMillis = 0, timeoutMillis = 0)
        }
    }

    /**
     * Throws instead of returning a result: IllegalArgumentException for a blank email, a plain
     * Exception when no secrets load, IOException from sign-in; it may open the browser when no
     * token is stored.
     */
    fun getDriveService(userEmail: String? = null): Drive {
        val email = userEmail?.trim().orEmpty()
        if (email.isBlank()) throw IllegalArgumentException("Login email required for Google Drive. Please sign in again.")
        val httpTransport = GoogleNetHttpTransport.newTrustedTransport()
        
        val flow = buildAuthorizationFlow() ?: throw Exception("Google OAuth credentials not found. Add google.clientId to desktop/local.properties or place credentials.json in app/ or desktop/ folder.")

        val credential = authorizeDriveAccess(flow, email)

        return Drive.Builder(httpTransport, JSON_FACTORY, credential)
            .setApplicationName(APPLICATION_NAME)
            .setRootUrl(GOOGLE_DRIVE_ROOT_URL)
            .build()
    }

    /**
     * Upload photo to Drive folder "eSchool Data"
     * Name of file: srNo.jpg, or srNo.png for a PNG photo (sent as image/png)
     */
    suspend fun uploadStudentPhoto(photoFile: File, srNo: String, userEmail: String? = null): DriveUploadResult = withContext(Dispatchers.IO) {
        // Checked before getDriveService so an upload never triggers an interactive sign-in.
        if (!canUpload(userEmail)) {
            return@withContext DriveUploadResult.PermissionRequired
        }
        try {
            val service = getDriveService(userEmail)
            // Find-or-create by name: the first matching folder is reused, otherwise a new one is
            // made at the Drive root.
            val folderId = findFolder(service, "eSchool Data") ?: createFolder(service, "eSchool Data")
            // Only a png extension, in any case, gets a .png name and image/png; every other
            // extension uploads as .jpg with image/jpeg.
            val isPng = photoFile.extension.equals("png", ignoreCase = true)

            val fileMetadata = com.google.api.services.drive.model.File().apply {
                // Drive allows duplicate names and create never replaces, so uploading the same
                // srNo again adds another file with that name.
                name = if (isPng) "$srNo.png" else "$srNo.jpg"
                parents = listOf(folderId)
            }

            val mediaContent = FileContent(if (isPng) "image/png" else "image/jpeg", photoFile)
            // setFields("id") limits the response to the new file's id, which is what Success
            // returns.
            val file = service.files().create(fileMetadata, mediaContent)
                .setFields("id")
                .execute()

            DriveUploadResult.Success(file.id)
        } catch (e: Exception) {
            e.printStackTrace()
            DriveUploadResult.Failed(e.message ?: "Upload failed")
        }
    }

    /**
     * Upload Notice Image to "eSchool_Notice" folder
     */
    suspend fun uploadNoticeImage(photoFile: File, userEmail: String? = null): DriveUploadResult = withContext(Dispatchers.IO) {
        // The file gets a random UUID name and is always sent as .jpg and image/jpeg, whatever the
        // picked file's extension.
        if (!canUpload(userEmail)) {
            return@withContext DriveUploadResult.PermissionRequired
        }
        try {
            val service = getDriveService(userEmail)
            val folderId = findFolder(service, "eSchool_Notice") ?: createFolder(service, "eSchool_Notice")

            val fileMetadata = com.google.api.services.drive.model.File().apply {
                name = "${UUID.randomUUID()}.jpg"
                parents = listOf(folderId)
            }

            val mediaContent = FileContent("image/jpeg", photoFile)
            val file = service.files().create(fileMetadata, mediaContent)
                .setFields("id")
                .execute()

            DriveUploadResult.Success(file.id)
        } catch (e: Exception) {
            e.printStackTrace()
            DriveUploadResult.Failed(e.message ?: "Upload failed")
        }
    }

    /**
     * Upload School Profile Image to "eSchool_Profile" folder
     */
    suspend fun uploadSchoolProfileImage(photoFile: File, userEmail: String? = null): DriveUploadResult = withContext(Dispatchers.IO) {
        // Each call creates a new school_profile_ file with a random suffix; earlier profile
        // images stay in the folder.
        if (!canUpload(userEmail)) {
            return@withContext DriveUploadResult.PermissionRequired
        }
        try {
            val service = getDriveService(userEmail)
            val folderId = findFolder(service, "eSchool_Profile") ?: createFolder(service, "eSchool_Profile")

            val fileMetadata = com.google.api.services.drive.model.File().apply {
                name = "school_profile_${UUID.randomUUID()}.jpg"
                parents = listOf(folderId)
            }

            val mediaContent = FileContent("image/jpeg", photoFile)
            val file = service.files().create(fileMetadata, mediaContent)
                .setFields("id")
                .execute()

            DriveUploadResult.Success(file.id)
        } catch (e: Exception) {
            e.printStackTrace()
            DriveUploadResult.Failed(e.message ?: "Upload failed")
        }
    }

    /**
     * Upload a bulk image to "eSchool_Bulk_Images" folder
     */
    suspend fun uploadBulkImage(photoFile: File, userEmail: String? = null): DriveUploadResult = withContext(Dispatchers.IO) {
        // Same flow as the other uploads, but the file name keeps the picked file's own extension.
        if (!canUpload(userEmail)) {
            return@withContext DriveUploadResult.PermissionRequired
        }
        try {
            val service = getDriveService(userEmail)
            val folderId = findFolder(service, "eSchool_Bulk_Images") ?: createFolder(service, "eSchool_Bulk_Images")

            // Examples: "scan.PNG" gives bulk_<uuid>.png as image/png; "a.webp" keeps .webp but is
            // typed image/jpeg; a name with no extension becomes .jpg.
            val extension = photoFile.extension.lowercase().ifBlank { "jpg" }
            val mimeType = when (extension) {
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                else -> "image/jpeg"
            }

            val fileMetadata = com.google.api.services.drive.model.File().apply {
                name = "bulk_${UUID.randomUUID()}.$extension"
                parents = listOf(folderId)
            }

            val mediaContent = FileContent(mimeType, photoFile)
            val file = service.files().create(fileMetadata, mediaContent)
                .setFields("id")
                .execute()

            DriveUploadResult.Success(file.id)
        } catch (e: Exception) {
            e.printStackTrace()
            DriveUploadResult.Failed(e.message ?: "Upload failed")
        }
    }

    /**
     * Matches folder MIME type, exact name and not trashed; returns the first id the list gives,
     * or null when none match.
     */
    private fun findFolder(service: Drive, folderName: String): String? {
        val result = service.files().list()
            .setQ("mimeType='application/vnd.google-apps.folder' and name='$folderName' and trashed=false")
            .setSpaces("drive")
            .execute()

        return result.files.firstOrNull()?.id
    }

    /**
     * No parent is set, so the folder lands at the Drive root; only its id is requested and
     * returned.
     */
    private fun createFolder(service: Drive, folderName: String): String {
        val fileMetadata = com.google.api.services.drive.model.File().apply {
            name = folderName
            mimeType = "application/vnd.google-apps.folder"
        }

        val folder = service.files().create(fileMetadata)
            .setFields("id")
            .execute()

        return folder.id
    }
}
