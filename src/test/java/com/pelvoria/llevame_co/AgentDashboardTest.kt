/*
 * Checks the status-based DashboardScreen under Robolectric. It covers the approved driver's offer
 * popup with its accept and reject round-trip to the backend, the screens for the other statuses,
 * and the error dialog for a refused accept. reviews and logouts record what the callbacks
 * received.
 */
package com.pelvoria.llevame_co

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import com.pelvoria.llevame_co.stubs.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentDashboardTest {
    @get:Rule
    val compose = createComposeRule()
    private lateinit var backend: BackendStandIn
    /**
     * Read inside the composed content, so each assignment in a test recomposes DashboardScreen
     * with the new status.
     */
    private val agent = mutableStateOf<AgentApiResponse?>(AgentApiResponse("approved"))
    private val reviews = mutableListOf<VerificationStatusResponse>()
    /**
     * Counts logout clicks; the status test expects two, from the rejected screen and the pending
     * screen.
     */
    private var logouts = 0

    @Before
    fun setUp() {
        // Each test starts from the fresh backend that resetApp returns.
        backend = resetApp()
    }

    /**
     * A null token composes the dashboard without a session, as the status test does.
     */
    private fun show(token: String?) = compose.setContent {
        DashboardScreen(agent.value, token, { reviews += it }, { logouts++ }, rememberNavController(), AuthViewModel(app))
    }

    private fun gone(text: String) = compose.await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun approved_offerPopupAcceptsThenRejectsThroughBackend() {
        // Granting the permission keeps the notification dialog, which the status test has to
        // dismiss, from covering the popup.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        show(backend.signIn("marta", "secreta9"))
        compose.waitForText("Cuenta aprobada. Esperando ofertas...")
        compose.waitForText("¡Nueva oferta!")
        compose.onNodeWithText("Precio estimado: 18000.0 COP").assertExists()
        compose.onNodeWithText("Aceptar").performClick()
        // The accept is confirmed on the backend: driver d2's current offer must turn "accepted"
        // before Rechazar is tried.
        compose.await { backend.driver("d2").optJSONObject("currentOfferRequest")?.optString("status") == "accepted" }
        compose.onNodeWithText("Rechazar").performClick()
        gone("¡Nueva oferta!")
        compose.await { backend.driver("d2").optJSONObject("currentOfferRequest") == null }
    }

    @Test
    fun otherStatuses_showTheirStateWithReviewAndLogout() {
        agent.value = null
        show(null)
        // No permission is granted here, so the notification prompt shows first and is dismissed
        // before the loading text is checked.
        compose.waitForText("Activa las notificaciones para recibir nuevas ofertas.")
        compose.onNodeWithText("Ahora no").performClick()
        compose.waitForText("Cargando información del conductor...")
        agent.value = AgentApiResponse("_document_rejected")
        compose.waitForText("Tus documentos fueron rechazados.")
        compose.onNodeWithText("Revisar documentos").performClick()
        compose.onNodeWithText("Cerrar sesión").performClick()
        agent.value = AgentApiResponse("_pending")
        compose.waitForText("Tu verificación está pendiente.")
        compose.onNodeWithText("Cerrar sesión").performClick()
        agent.value = AgentApiResponse("_sin_documentos")
        compose.waitForText("Aún no has iniciado tu verificación.")
        compose.onNodeWithText("Iniciar verificación").performClick()
        // Only the two screens with a review button add entries, and each entry carries the
        // agent's status unchanged.
        assertEquals(listOf("_document_rejected", "_sin_documentos"), reviews.map { it.status })
        assertEquals(2, logouts)
    }

    @Test
    fun refusedAccept_showsErrorDialog() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        show(backend.signIn("marta", "secreta9"))
        compose.waitForText("¡Nueva oferta!")
        // The backend ends the offer before the click, so the accept post is refused and its
        // message comes back in a dialog.
        backend.riderResponds("d2", accepted = false) // the offer ended meanwhile
        compose.onNodeWithText("Aceptar").performClick()
        compose.waitForText("La oferta ya no está disponible.")
        compose.onNodeWithText("Cerrar").performClick()
        gone("La oferta ya no está disponible.")
        assertNull(backend.driver("d2").optJSONObject("currentOfferRequest"))
    }
}
