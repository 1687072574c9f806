/*
 * Builds the main screen: a grid with one tile per entry of dashboardItems, inside a scaffold
 * whose top bar shows the school's name and whose drawer lists the same entries. Every tile and
 * drawer entry navigates through guardedNavigate. When the screen opens, a cached school name is
 * shown first; the loaded profile then replaces it and is written back to the cache. A separate
 * effect fetches the app poster and shows it in a dialog until dismissed. The drawer's share
 * action puts a referral text, with the school id as the code, on the system clipboard and shows
 * it in a Swing message.
 */
package com.example.bellerel.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Announcement
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.CardMembership
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.RequestQuote
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SupervisorAccount
import androidx.compose.material.icons.filled.Textsms
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import javax.swing.JOptionPane

/** One tile per screen of the app, in the dashboard's order; the drawer lists the same. */
internal fun dashboardItems(): List<DashboardItemData> = listOf(
    DashboardItemData("Overview", Icons.Default.Dashboard, Color(0xFF1565C0), Screen.Overview),
    DashboardItemData("Student List", Icons.Default.People, Color(0xFF2E7D32), Screen.StudentList),
    DashboardItemData("Add Student", Icons.Default.PersonAdd, Color(0xFF00838F), Screen.AddStudent),
    DashboardItemData("Search Student", Icons.Default.Search, Color(0xFF5D4037), Screen.SearchStudent),
    DashboardItemData("Attendance", Icons.Default.HowToReg, Color(0xFF6A1B9A), Screen.Attendance),
    DashboardItemData("Attendance Report", Icons.Default.BarChart, Color(0xFFAD1457), Screen.Reports),
    DashboardItemData("Calendar", Icons.Default.CalendarToday, Color(0xFFEF6C00), Screen.Calendar),
    DashboardItemData("Exam Schedule", Icons.Default.Event, Color(0xFF283593), Screen.ExamSchedule),
    DashboardItemData("Result", Icons.Default.Assessment, Color(0xFF00695C), Screen.Result),
    DashboardItemData("Admit Card", Icons.Default.CardMembership, Color(0xFF4527A0), Screen.AdmitCard),
    DashboardItemData("ID Card", Icons.Default.Badge, Color(0xFF0277BD), Screen.IdCard),
    DashboardItemData("Teacher Management", Icons.Default.SupervisorAccount, Color(0xFF558B2F), Screen.TeacherManagement),
    DashboardItemData("Staff Salary", Icons.Default.AccountBalanceWallet, Color(0xFF6D4C41), Screen.StaffSalary),
    DashboardItemData("Salary Reports", Icons.AutoMirrored.Filled.Assignment, Color(0xFF8E24AA), Screen.SalaryReports),
    DashboardItemData("Fees Management", Icons.Default.Payments, Color(0xFF2E7D32), Screen.FeesManagement),
    DashboardItemData("Set Fees", Icons.Default.RequestQuote, Color(0xFFF9A825), Screen.SetFees),
    DashboardItemData("Fees Reports", Icons.AutoMirrored.Filled.ReceiptLong, Color(0xFFD84315), Screen.FeesReports),
    DashboardItemData("Bulk Message", Icons.AutoMirrored.Filled.Message, Color(0xFF43A047), Screen.BulkMessage),
    DashboardItemData("Message History", Icons.Default.History, Color(0xFF546E7A), Screen.MessageReport),
    DashboardItemData("Message Settings", Icons.Default.Textsms, Color(0xFF00897B), Screen.MessageSettings),
    DashboardItemData("News Feed", Icons.AutoMirrored.Filled.Announcement, Color(0xFFC62828), Screen.NewsFeed),
    DashboardItemData("Bulk Image Uploader", Icons.Default.PhotoLibrary, Color(0xFF3949AB), Screen.BulkImageUploader),
    DashboardItemData("School Profile", Icons.Default.School, Color(0xFF1E88E5), Screen.SchoolProfile),
    DashboardItemData("Theme Settings", Icons.Default.Palette, Color(0xFFE91E63), Screen.ThemeSettings),
    DashboardItemData("Settings", Icons.Default.Settings, Color(0xFF616161), Screen.Settings),
)

/**
 * The dashboard: the title with the school's name, Home and Menu, the drawer, a tile per screen
 * (each through guardedNavigate), and the app poster when one is due.
 */
@Composable
internal fun DashboardScreen(
    schoolId: String,
    authToken: String,
    role: UserRole,
    userEmail: String,
    guardedNavigate: (Screen) -> Unit,
    onLogout: () -> Unit,
    onCheckForUpdate: () -> Unit,
) {
    // Built once per composition. Every entry names a different Screen, and the grid relies on
    // that because it keys tiles by the screen's name.
    val items = remember { dashboardItems() }
    // Starts empty, so the title shows no name until the cache or the profile load supplies one.
    val schoolName = remember { mutableStateOf("") }
    // Handed to the drawer as state, so the drawer sees the picture id once the profile load sets
    // it.
    val profilePicDriveId = remember { mutableStateOf("") }
    // Null means there is no poster dialog to draw.
    val poster = remember { mutableStateOf<AppPosterData?>(null) }
    // Restarts when the school or the token changes, and cancels the earlier load.
    LaunchedEffect(schoolId, authToken) {
        // The cached name is shown at once, before the network load finishes.
        dashboardCachedSchoolName(schoolId)?.let { schoolName.value = it }
        // A null result leaves the cached name in place. A non-null result updates the title and
        // the picture id, then saves the fresh name so the next start shows it straight away.
        LoadSchoolProfile(authToken, schoolId).load()?.let { (name, picId) ->
            schoolName.value = name
            profilePicDriveId.value = picId
            saveDashboardSchoolName(schoolId, name)
        }
    }
    // Keyed only on the token, so a change of school alone does not fetch the poster again.
    LaunchedEffect(authToken) { poster.value = dashboardAppPoster(authToken) }

    // The same scaffold state goes to the drawer and to the top bar actions, so both open and
    // close one drawer.
    val scaffoldState = rememberScaffoldState()
    val drawerScope = rememberCoroutineScope()
    // The share action reads schoolName.value when it is clicked, so the referral text carries the
    // latest loaded name.
    val drawer = DashboardDrawerContent(
        drawerItems = items,
        userEmail = userEmail,
        userRole = role,
        guardedNavigate = guardedNavigate,
        requestShare = { shareReferral(schoolId, schoolName.value) },
        requestAbout = {
            showSwingMessage("SchoolSathi Pro Desktop\nVersion $DESKTOP_APP_VERSION", "About", JOptionPane.INFORMATION_MESSAGE)
        },
        requestPrivacyPolicy = {
            showSwingMessage(PRIVACY_TEXT, "Privacy & Policy", JOptionPane.INFORMATION_MESSAGE)
        },
        requestLogout = onLogout,
        onCheckForUpdate = onCheckForUpdate,
        scope = drawerScope,
        scaffoldState = scaffoldState,
        profilePicDriveIdState = profilePicDriveId,
    )
    // The top bar title shows the role and the school name state, and the drawer slot draws the
    // content built above.
    Scaffold(
        scaffoldState = scaffoldState,
        topBar = {
            TopAppBar(
                title = { DashboardTitle(role, Screen.Dashboard, schoolName).Content() },
                actions = { DashboardWithDrawerTopBarActions(guardedNavigate, drawerScope, scaffoldState)(this) }
            )
        },
        drawerContent = { drawer() }
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(170.dp),
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each tile spans a single column, is keyed by its target screen's name and shares one
            // null content type with every other tile. Adaptive 170dp columns decide how many
            // tiles fit in a row.
            items(
                count = items.size,
                key = ItemKeyLookup({ it.targetScreen.name }, items),
                span = GridItemSpanLookup({ _, _, _ -> GridItemSpan(1) }, items),
                contentType = ItemContentTypeLookup(DashboardItemContentType, items)
            ) { index ->
                DashboardTile(items[index], DashboardItemClick(guardedNavigate, items[index]))
            }
        }
    }
    // The dialog draws over the scaffold; dismissing it sets the state to null, so it does not
    // return unless the poster effect runs again.
    poster.value?.let { AppPosterDialog(it, onDismiss = { poster.value = null }) }
}

/**
 * The whole fixed-height 120dp card is the click target, with the icon above the centred title.
 */
@Composable
private fun DashboardTile(item: DashboardItemData, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().height(120.dp).clickable(onClick = onClick), elevation = 3.dp) {
        Column(
            modifier = Modifier.padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The icon has no content description because the title text under it names the tile.
            Icon(item.icon, contentDescription = null, tint = item.color, modifier = Modifier.size(40.dp))
            Spacer(Modifier.height(8.dp))
            Text(item.title, style = MaterialTheme.typography.subtitle2, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Shown as-is by the drawer's privacy action in an information message.
 */
private const val PRIVACY_TEXT =
    "Your school's records are kept in your school's online database and, on this computer, in a " +
        "local copy under your user folder.\nPhotos and logos you upload go to your own Google Drive, " +
        "in folders this app creates.\nSigning out removes the saved sign-in from this computer."

/** Copies the school's referral (its code is the school id) to the clipboard and shows it. */
private fun shareReferral(schoolId: String, schoolName: String) {
    // A blank school name drops the " with …" part, so the text then reads "Join <app name>. Enter
    // referral code <school id> …".
    val text = "Join SchoolSathi Pro${if (schoolName.isBlank()) "" else " with $schoolName"}. " +
        "Enter referral code $schoolId when you sign in as a new School Admin."
    // Any clipboard error is swallowed here, so the message below is still shown.
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
    showSwingMessage("$text\n\n(Copied to the clipboard.)", "Refer & Earn", JOptionPane.INFORMATION_MESSAGE)
}
