/*
 * Builds the app's single screen tree. It picks light or dark from the theme setting, provides the
 * app, the snackbar host and the notification request to every screen through composition locals,
 * and lays a Scaffold around one NavHost. The current route decides whether the add button and the
 * tab bar show. The template sheet opens whenever sheetSubject holds a value, set from the add
 * button or a subject page. Outside the tree, each new value of openRequests goes to
 * openRequestDetail once the navigation graph exists.
 */
package app.velsatec.entro.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Today
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import app.velsatec.design.brand.MadeByVelsaTec
import app.velsatec.design.components.*
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtHue
import app.velsatec.entro.EntroApp
import app.velsatec.entro.OpenRequest
import app.velsatec.entro.R
import app.velsatec.entro.data.ThemeMode
import app.velsatec.entro.templates.Template
import app.velsatec.entro.ui.components.AddFab
import app.velsatec.entro.ui.screens.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/** The app singleton, for the screens' repository and settings. */
val LocalApp = staticCompositionLocalOf<EntroApp> { error("LocalApp is provided by EntroRoot") }

/** The root scaffold's snackbar host. */
val LocalSnackbar = staticCompositionLocalOf { SnackbarHostState() }

/** Asks the notification permission and records that it was asked. */
val LocalAskNotifications = staticCompositionLocalOf<() -> Unit> { {} }

/** The tab routes with their labels and icons, in bar order. */
private val tabs = listOf(
    Triple(Routes.UPCOMING, R.string.nav_upcoming, Icons.Rounded.Today),
    Triple(Routes.TIMELINE, R.string.nav_timeline, Icons.Rounded.CalendarMonth),
    Triple(Routes.SUBJECTS, R.string.nav_subjects, Icons.Rounded.Category),
)

/** A route argument as written into the route; all of them are written, so none is null. */
private fun NavBackStackEntry.arg(name: String): String = arguments?.getString(name).orEmpty()

/**
 * The app's root: theme, onboarding on the first run, then the tabs and every route of [Routes];
 * [openRequests] (notification and widget taps) open their deadline.
 */
@Composable
fun EntroRoot(app: EntroApp, openRequests: MutableStateFlow<OpenRequest?>) {
    // Read through state, so a settings change recomposes the root and switches the theme at once.
    val settings by app.settings.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // The result callback is empty: whether the user grants the permission is not recorded here,
    // only that it was asked.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // notificationsAsked is set before the version check, so below Android 13, where no runtime
    // prompt is launched, the flag is still set.
    val askNotifications = {
        app.settings.update { it.copy(notificationsAsked = true) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // SYSTEM follows the device setting and reads it again on recomposition.
    val dark = when (settings.theme) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val nav = rememberNavController()
    // Fixed at the first composition: finishing onboarding navigates on from it.
    val start = remember { if (app.settings.state.value.onboardingDone) Routes.UPCOMING else Routes.ONBOARDING }
    // Null until the NavHost has its first entry; for routes with arguments it is the route
    // pattern, which is what the tab and add-button checks compare against.
    val route = nav.currentBackStackEntryAsState().value?.destination?.route
    // The subject (0 for none) of an open template sheet; null while it is closed.
    var sheetSubject by remember { mutableStateOf<Long?>(null) }
    // Opens the template sheet with no subject; a subject page opens it with its own id instead.
    val onAdd = { sheetSubject = 0L }
    val open = { id: Long -> nav.navigate(Routes.detail(id)) }
    val settingsAction = { nav.navigate(Routes.SETTINGS) }

    CompositionLocalProvider(
        LocalApp provides app,
        LocalSnackbar provides snackbar,
        LocalAskNotifications provides askNotifications,
    ) {
        VelsaTec(darkTheme = dark) {
            Scaffold(
                snackbarHost = { SnackbarHost(snackbar) },
                floatingActionButton = {
                    if (route == Routes.UPCOMING || route == Routes.TIMELINE) AddFab(stringResource(R.string.add), onAdd)
                },
                bottomBar = {
                    if (tabs.any { it.first == route }) NavigationBar {
                        // Every tab switch pops back to Upcoming, saving the state of what is
                        // popped, reuses a tab already on top and restores that tab's saved state,
                        // so each tab keeps its place and back from any tab lands on Upcoming.
                        tabs.forEach { (tab, label, icon) ->
                            NavigationBarItem(
                                selected = route == tab,
                                onClick = {
                                    nav.navigate(tab) {
                                        popUpTo(Routes.UPCOMING) { saveState = true }
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                },
                                icon = { Icon(icon, null) },
                                label = { Text(stringResource(label)) },
                            )
                        }
                    }
                },
            ) { pad ->
                NavHost(nav, start) {
                    // Reached only when onboarding was not done at first composition.
                    composable(Routes.ONBOARDING) {
                        OnboardingScreen { turnOn ->
                            if (turnOn) askNotifications()
                            app.settings.update { it.copy(onboardingDone = true) }
                            // Popping the onboarding route inclusive removes it from the back
                            // stack, so back from Upcoming cannot return to it.
                            nav.navigate(Routes.UPCOMING) { popUpTo(Routes.ONBOARDING) { inclusive = true } }
                        }
                    }
                    composable(Routes.UPCOMING) {
                        UpcomingScreen(pad, open, settingsAction, { nav.navigate(Routes.HEALTH) }, onAdd)
                    }
                    composable(Routes.TIMELINE) { TimelineScreen(pad, open, settingsAction, onAdd) }
                    composable(Routes.SUBJECTS) {
                        SubjectsScreen(pad, { nav.navigate(Routes.subject(it)) }, settingsAction, { nav.navigate(Routes.subjectEdit()) })
                    }
                    composable(Routes.DETAIL) {
                        // arg gives an empty string for a missing argument, which toLong would
                        // reject; toBoolean is true only for the text true, in any case, so any
                        // other done value reads as false.
                        DetailScreen(it.arg("id").toLong(), it.arg("done").toBoolean(), { nav.popBackStack() }) { id ->
                            nav.navigate(Routes.edit(id))
                        }
                    }
                    composable(Routes.EDIT) {
                        // An id of 0 opens a new deadline from the template and subject arguments;
                        // for a saved one EditScreen loads its own template.
                        EditScreen(it.arg("id").toLong(), Template.byId(it.arg("template")), it.arg("subject").toLong()) {
                            nav.popBackStack()
                        }
                    }
                    composable(Routes.SUBJECT) {
                        val id = it.arg("id").toLong()
                        // The last callback opens the template sheet with this subject's id, so
                        // the new deadline starts linked to it.
                        SubjectScreen(id, { nav.popBackStack() }, open, { nav.navigate(Routes.subjectEdit(id)) }) {
                            sheetSubject = id
                        }
                    }
                    composable(Routes.SUBJECT_EDIT) {
                        // A deleted subject's page is gone too, so that returns to the grid.
                        SubjectEditScreen(it.arg("id").toLong(), it.arg("kind"), { nav.popBackStack() }) {
                            // Popping back to SUBJECTS with inclusive false drops the edit page
                            // and the subject page above the grid and keeps the grid itself.
                            nav.popBackStack(Routes.SUBJECTS, false)
                        }
                    }
                    composable(Routes.SETTINGS) {
                        SettingsScreen({ nav.popBackStack() }, { nav.navigate(Routes.HEALTH) }) { nav.navigate(Routes.SHOWCASE) }
                    }
                    composable(Routes.HEALTH) { HealthScreen { nav.popBackStack() } }
                    composable(Routes.SHOWCASE) { Showcase { nav.popBackStack() } }
                }
            }
            // Drawn after the Scaffold inside the theme, so it lies over whichever screen is
            // showing; the sheet closes before navigating, and the chosen template goes to a new
            // edit route with the held subject, 0 for none.
            sheetSubject?.let { subject ->
                TemplateSheet(onDismiss = { sheetSubject = null }) { template ->
                    sheetSubject = null
                    nav.navigate(Routes.edit(template = template, subject = subject))
                }
            }
        }
    }

    val request = openRequests.collectAsState()
    // Keyed on the current request, so the effect restarts for each new value, and a newer request
    // cancels one that is still waiting for the graph.
    LaunchedEffect(request.value) {
        nav.currentBackStackEntryFlow.first() // the graph is set once an entry is there
        openRequestDetail(nav, openRequests, request)
    }
}

/** The design stand-in's components, one of each, for a look at the theme. */
@Composable
private fun Showcase(onBack: () -> Unit) {
    // Each component shows its own name as text and gets no-op handlers; Settings opens this page.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        HtTopBar("Showcase", onBack = onBack, backLabel = stringResource(R.string.back))
        HtSectionHeader("HtSectionHeader", count = "1")
        HtButton("HtButton", {})
        HtButton("Tonal", {}, style = HtButtonStyle.Tonal)
        HtChip("HtChip", selected = true, onClick = {})
        HtBadge("HtBadge", tone = HtBadgeTone.Accent)
        HtCard(HtCardStyle.Sunken, {}, "HtCard", 16.dp) { Text("HtCard") }
        HtCategoryTile("HtCategoryTile", HtHue.Sage, HtMotif.Sun, {}, Modifier.size(156.dp, 112.dp))
        HtSettingsSection("HtSettingsSection") { HtSettingsRow("HtSettingsRow", value = "value", onClick = {}) }
        HtListItem("HtListItem", "supporting", { HtSkeleton(Modifier.size(40.dp)) }, {})
        HtDivider()
        HtEmptyState("HtEmptyState", "body")
        HtLoadingIndicator("HtLoadingIndicator")
        MadeByVelsaTec(stringResource(R.string.made_by))
    }
}
