package app.velsatec.entro.ui.screens

import android.content.res.Resources
import androidx.compose.material3.SnackbarHostState
import app.velsatec.entro.R

// Snackbar telling the user that no calendar app is available.
internal suspend fun showNoCalendarAppMessage(
    snackbar: SnackbarHostState,
    res: Resources,
) {
    // Suspends until the snackbar is dismissed, so the caller resumes only afterwards.
    snackbar.showSnackbar(res.getString(R.string.no_calendar_app))
}
