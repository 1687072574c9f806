/*
 * Routes the desktop window: several LaunchedEffect blocks open the local database, restore the
 * session, route to the school profile, watch login timeouts and check for updates, and then a
 * when over currentScreen draws one screen. The caller owns all state as MutableState objects.
 * Most screens get only the values read from them, so a change to any read value recomposes the
 * router and restarts the effects keyed on it. Navigation goes through three lambdas:
 * backToDashboard sets the screen directly, guardedNavigate runs a suspending check and shows a
 * Swing warning when it returns a message, and logout hands the session state to logoutSession.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.ktor.server.netty.NettyApplicationEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import javax.swing.JOptionPane

/**
 * The router: start-up effects, then one screen per Screen value.
 */
@Composable
internal fun DesktopWindowBody(
    objectBoxReady: MutableState<Boolean>,
    schoolId: MutableState<String>,
    authToken: MutableState<String>,
    selectedRole: MutableState<UserRole>,
    userEmail: MutableState<String>,
    staffPermissions: MutableState<StaffPermissions>,
    startupStatus: MutableState<String>,
    currentScreen: MutableState<Screen>,
    appReady: MutableState<Boolean>,
    isLoginLoading: MutableState<Boolean>,
    loginAttemptEpochMs: MutableState<Long>,
    serverState: MutableState<NettyApplicationEngine?>,
    mandatorySchoolProfile: MutableState<Boolean>,
    desktopWindow: ComposeWindow,
    scope: CoroutineScope,
    selectedThemeColor: Color,
    selectedThemeHex: MutableState<String>,
    desktopUpdateCheckTick: MutableState<Int>
) {
    // Keyed on Unit, so it runs once each time this composable enters composition. The init call
    // runs on the IO dispatcher so it does not block the UI thread.
    LaunchedEffect(Unit) {
        val opened = withContext(Dispatchers.IO) {
            // runCatching turns a thrown init error into a false result, after writing its message
            // to startupStatus, instead of cancelling the effect.
            runCatching { ObjectBox.init() }
                .onFailure { startupStatus.value = "Local database unavailable: ${it.message}" }
                .isSuccess
        }
        // On failure objectBoxReady stays false, so the routing effect and MessageReport, which
        // both read it, see the database as not ready.
        if (opened) objectBoxReady.value = true
    }
    // Also runs once, as a separate coroutine from the database effect; nothing here orders the
    // two.
    LaunchedEffect(Unit) {
        startupSessionRestore(
            schoolId, authToken, selectedRole, userEmail, staffPermissions,
            startupStatus, currentScreen, appReady
        )
    }
    // Restarts whenever the screen, database readiness, role, school or token changes, so routing
    // is re-evaluated after each change; a restart cancels the previous run if it is still
    // suspended.
    LaunchedEffect(currentScreen.value, objectBoxReady.value, selectedRole.value, schoolId.value, authToken.value) {
        schoolProfileRouting(
            currentScreen, objectBoxReady, appReady, selectedRole, mandatorySchoolProfile,
            schoolId, authToken, startupStatus
        )
    }
    // A new attempt time or a change in the loading flag cancels the running watch and starts a
    // fresh one for the current attempt.
    LaunchedEffect(isLoginLoading.value, loginAttemptEpochMs.value) {
        loginTimeoutWatch(isLoginLoading, loginAttemptEpochMs, serverState)
    }
    // Direct navigation with no check; used as Back by screens that return to the dashboard.
    val backToDashboard = { currentScreen.value = Screen.Dashboard }
    // The check suspends, so it runs in the caller's scope. A non-null result is shown as a modal
    // Swing warning; a null result shows nothing.
    val guardedNavigate: (Screen) -> Unit = { target ->
        scope.launch {
            // This resolves to the seven-argument function, not the local one-argument lambda of
            // the same name. The state values are read when the coroutine runs, not when the
            // lambda was created.
            guardedNavigate(
                target, currentScreen, selectedRole.value, staffPermissions.value,
                mandatorySchoolProfile.value, schoolId.value, authToken.value
            )?.let { showSwingMessage(it, "Not allowed", JOptionPane.WARNING_MESSAGE) }
        }
    }
    // logoutSession receives the state objects themselves, so it can write them.
    val logout = {
        logoutSession(schoolId, authToken, selectedRole, userEmail, staffPermissions, mandatorySchoolProfile, currentScreen)
    }
    // Remembered, so a pending update result survives recomposition; non-null means the update
    // dialog is drawn.
    val updateStatus = remember { mutableStateOf<DesktopUpdateStatus?>(null) }
    // The last tick this effect has handled. If the caller's tick also starts at 0, the first run
    // counts as automatic.
    val handledUpdateTick = remember { mutableStateOf(0) }
    // Runs on entry and again when the tick or the token changes. Example: tick 0 and handled 0
    // give an automatic check; a click makes the tick 1, and 1 ≠ 0 makes askedByUser true; a later
    // token change with the tick still at 1 is automatic again.
    LaunchedEffect(desktopUpdateCheckTick.value, authToken.value) {
        val askedByUser = desktopUpdateCheckTick.value != handledUpdateTick.value
        // Recorded before the suspending check, so a restart caused by a token change during the
        // check does not treat the same click as new.
        handledUpdateTick.value = desktopUpdateCheckTick.value
        // A null result leaves updateStatus as it was.
        runDesktopUpdateCheck(authToken.value, askedByUser)?.let { updateStatus.value = it }
    }
    // Any Screen value not listed falls to else, which only shows the value's name as a title.
    when (currentScreen.value) {
        Screen.Splash -> SplashScreen(startupStatus.value)
        // Check for update only bumps the tick; the update effect above does the work.
        Screen.Dashboard -> DashboardScreen(
            schoolId.value, authToken.value, selectedRole.value, userEmail.value, guardedNavigate,
            onLogout = logout, onCheckForUpdate = { desktopUpdateCheckTick.value++ }
        )
        // Finishing the mandatory profile clears the flag and switches to the dashboard directly,
        // without the guard. Back goes through guardedNavigate, which is given the mandatory flag.
        Screen.SchoolProfile -> SchoolProfileScreen(
            schoolId.value, authToken.value, userEmail.value, mandatorySchoolProfile.value,
            onMandatoryComplete = { mandatorySchoolProfile.value = false; currentScreen.value = Screen.Dashboard },
            onBack = { guardedNavigate(Screen.Dashboard) }
        )
        Screen.ThemeSettings -> ThemeSettingsScreen(selectedThemeHex, onBack = backToDashboard)
        // Unlike the other screens, Login receives the state objects rather than their values, so
        // it can write the session, the loading flag and the screen.
        Screen.Login -> LoginScreen(selectedRole, isLoginLoading, loginAttemptEpochMs, serverState, desktopWindow, scope, authToken, userEmail, schoolId, staffPermissions, mandatorySchoolProfile, currentScreen)
        Screen.TeacherManagement -> TeacherManagementScreen(schoolId.value, authToken.value, onBack = backToDashboard)
        Screen.StaffSalary -> StaffSalaryScreen(schoolId.value, authToken.value, onBack = backToDashboard)
        Screen.SalaryReports -> SalaryReportsScreen(schoolId.value, authToken.value, onBack = backToDashboard)
        Screen.MessageSettings -> MessageSettingsScreen(schoolId.value, authToken.value, onBack = backToDashboard)
        // MessageReport is the only screen given objectBoxReady.
        Screen.MessageReport -> MessageReportScreen(schoolId.value, objectBoxReady.value, onBack = backToDashboard)
        Screen.Settings -> SettingsScreen(userEmail.value, onBack = backToDashboard)
        Screen.NewsFeed -> NewsFeedScreen(schoolId.value, authToken.value, userEmail.value, onBack = backToDashboard)
        Screen.BulkMessage -> BulkMessageScreen(schoolId.value, authToken.value, onBack = backToDashboard)
        Screen.Overview -> OverviewScreen(schoolId.value, authToken.value, onBack = backToDashboard)
        Screen.StudentList -> StudentListScreen(schoolId.value, authToken.value, selectedRole.value, userEmail.value, staffPermissions.value, onBack = backToDashboard)
        Screen.AddStudent -> AddStudentScreen(schoolId.value, authToken.value, userEmail.value, onBack = backToDashboard)
        Screen.SearchStudent -> SearchStudentScreen(schoolId.value, authToken.value, selectedRole.value, userEmail.value, onBack = backToDashboard)
        Screen.FeesManagement -> FeesManagementScreen(schoolId.value, authToken.value, onBack = backToDashboard)
        Screen.SetFees -> SetFeesScreen(schoolId.value, authToken.value, onBack = backToDashboard)
        Screen.FeesReports -> FeesReportsScreen(schoolId.value, authToken.value, onBack = backToDashboard)
        Screen.ExamSchedule -> ExamScheduleScreen(schoolId.value, authToken.value, onBack = backToDashboard)
        Screen.Result -> ResultScreen(schoolId.value, authToken.value, onBack = backToDashboard)
        Screen.AdmitCard -> AdmitCardScreen(schoolId.value, authToken.value, onBack = backToDashboard)
        Screen.IdCard -> IdCardScreen(schoolId.value, authToken.value, onBack = backToDashboard)
        Screen.Attendance -> AttendanceScreen(schoolId.value, authToken.value, selectedRole.value, onBack = backToDashboard)
        Screen.Reports -> AttendanceReportScreen(schoolId.value, authToken.value, onBack = backToDashboard)
        Screen.Calendar -> CalendarScreen(schoolId.value, authToken.value, onBack = backToDashboard)
        Screen.BulkImageUploader -> BulkImageUploaderScreen(schoolId.value, authToken.value, userEmail.value, onBack = backToDashboard)
        else -> ScreenTitle(currentScreen.value.name)
    }
    // Drawn after the screen, so the update dialog appears over whichever screen is current.
    // Dismissing it clears updateStatus.
    updateStatus.value?.let { DesktopUpdateDialog(it, onDismiss = { updateStatus.value = null }) }
}

/** The frame of every screen but Splash, Login and Dashboard: a top bar with Back and the title. */
@Composable
internal fun ScreenFrame(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The Scaffold padding keeps the content below the top bar; the extra 16 dp is the content
    // margin.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), content = content)
    }
}

/**
 * A centred spinner above the status text. The caller passes startupStatus, which the database
 * effect overwrites on failure.
 */
@Composable
private fun SplashScreen(status: String) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
        Spacer(Modifier.height(16.dp))
        Text(status, style = MaterialTheme.typography.body1)
    }
}

/**
 * Fallback for Screen values that have no composable of their own.
 */
@Composable
private fun ScreenTitle(title: String) {
    Text(title, style = MaterialTheme.typography.h5, modifier = Modifier.padding(24.dp))
}
