/*
 * Turns a driver's verification state into one centred dashboard screen, and adds a
 * notification-permission prompt. Each public screen picks a message and hands it to
 * StatusDashboard, with an optional review button and an optional logout button, and
 * StatusDashboard stacks them in that order. The review buttons wrap the agent's own status string
 * in a VerificationStatusResponse, so onReview receives the exact status the screen was built
 * from. notificationPermissionDialog keeps its visibility in remembered state, and it shows only
 * on Android 13 or later while POST_NOTIFICATIONS is not granted.
 */
package com.pelvoria.llevame_co

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.pelvoria.llevame_co.ui.PrimaryButton
import com.pelvoria.llevame_co.ui.PrimaryButtonText

// The driver as the status-based dashboard gets it; status is null, "approved",
// "_document_rejected", "_pending" or any other value (verification not started)
data class AgentApiResponse(val status: String?)

// What a review of the verification receives
data class VerificationStatusResponse(val status: String?)

@Composable
fun AgentDashboardScreen(controller: NavController, accessToken: String?, context: Context, agent: AgentApiResponse?, activity: Activity) {
    /**
     * Shows only the loading message, with neither a review button nor a logout button.
     */
    StatusDashboard("Cargando información del conductor...")
}

@Composable
fun ApprovedDashboardScreen(context: Context, agent: AgentApiResponse, onLogout: () -> Unit, activity: Activity, accessToken: String?, authViewModel: AuthViewModel) {
    StatusDashboard("Cuenta aprobada. Esperando ofertas...", onLogout)
}

@Composable
fun DocumentRejectedDashboardScreen(agent: AgentApiResponse, onReview: (VerificationStatusResponse) -> Unit, onLogout: () -> Unit) {
    // The review action reads agent.status when clicked, so a rejected agent yields
    // VerificationStatusResponse("_document_rejected"), as the dashboard test expects.
    StatusDashboard("Tus documentos fueron rechazados.", onLogout, "Revisar documentos" to { onReview(VerificationStatusResponse(agent.status)) })
}

@Composable
fun PendingDashboardScreen(onLogout: () -> Unit) {
    StatusDashboard("Tu verificación está pendiente.", onLogout)
}

@Composable
fun UnselectedDashboardScreen(agent: AgentApiResponse, onReview: (VerificationStatusResponse) -> Unit, onLogout: () -> Unit) {
    // Same review wiring as the rejected screen under another label, so a status such as
    // "_sin_documentos" reaches onReview unchanged.
    StatusDashboard("Aún no has iniciado tu verificación.", onLogout, "Iniciar verificación" to { onReview(VerificationStatusResponse(agent.status)) })
}

@Composable
private fun StatusDashboard(message: String, onLogout: (() -> Unit)? = null, review: Pair<String, () -> Unit>? = null) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = WarmWhite, style = MaterialTheme.typography.titleLarge)
        review?.let { (label, action) ->
            Spacer(Modifier.height(16.dp))
            PrimaryButton(onClick = action) { PrimaryButtonText(label) }
        }
        // Logout comes last, so it sits below any review button.
        onLogout?.let {
            Spacer(Modifier.height(16.dp))
            PrimaryButton(onClick = it) { PrimaryButtonText("Cerrar sesión") }
        }
    }
}

// Asks for the notification permission while it is not granted
@Composable
fun notificationPermissionDialog(context: Context) {
    // Computed once per composition and never rechecked. Below Android 13 (TIRAMISU) there is no
    // runtime notification permission, so the dialog starts hidden.
    var show by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        )
    }
    // The result callback is empty: whatever the user chooses, show is already false, so the
    // dialog does not return in this composition.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    if (show) {
        AlertDialog(
            onDismissRequest = { show = false },
            confirmButton = {
                TextButton(onClick = {
                    show = false
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }) { Text("Permitir") }
            },
            dismissButton = { TextButton(onClick = { show = false }) { Text("Ahora no") } },
            title = { Text("Notificaciones") },
            text = { Text("Activa las notificaciones para recibir nuevas ofertas.") }
        )
    }
}
