package app.velsatec.entro.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import app.velsatec.entro.OpenRequest
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Navigate to the pending request's deadline detail, then clear the request.
 */
suspend fun openRequestDetail(
    nav: NavHostController,
    openRequests: MutableStateFlow<OpenRequest?>,
    request: State<OpenRequest?>
) {
    val req = request.value ?: return
    // launchSingleTop avoids a duplicate entry when that detail is already on top.
    nav.navigate(Routes.detail(req.deadlineId, req.askDone)) { launchSingleTop = true }
    // Cleared so it is not opened twice.
    openRequests.value = null
}
