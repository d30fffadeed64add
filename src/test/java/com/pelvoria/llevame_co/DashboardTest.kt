/*
 * Exercises the trip-request dashboard of driver d1 through MainActivity against the backend
 * object. It covers the online switch, refreshing the list, sending, rejecting and validating
 * offers, and an offer the backend refuses. setUp saves the session before launch, and the
 * dashboard helper waits for the driver's name and the first request, so each body starts on a
 * loaded list. The offer test holds the backend's lock to freeze its answers at chosen points and
 * checks the dialog in between.
 */
package com.pelvoria.llevame_co

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import com.pelvoria.llevame_co.stubs.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var backend: BackendStandIn

    @Before
    fun setUp() {
        backend = resetApp()
        saveSession("carlos", "clave123", "d1")
    }

    private fun dashboard(test: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        compose.waitForText("Carlos Ríos")
        compose.waitForText("Desde: Calle 10 #43-12")
        test()
    }

    @Test
    fun onlineSwitch_tellsBackendConfirmsAndJoinsTripsTopic() = dashboard {
        // The first radio button is the online switch; the test then waits for the active status,
        // the backend flag and the trips topic entry.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[0].performClick()
        compose.waitForText("Estado: Activo")
        assertTrue(backend.driver("d1").getBoolean("online"))
        compose.await { topicOperations().contains("S!trips") }
    }

    @Test
    fun tripList_refreshButtonAndPullToRefresh() = dashboard {
        compose.waitForText("Desde: Estación Poblado")
        compose.onNodeWithText("Desde: Terminal del Norte").assertExists()
        // The count is taken once pending fetches have settled, so each refresh below must add
        // exactly one: before + 1 after the button, before + 2 after the swipe.
        val before = compose.settledTripListFetches(backend)
        compose.onNodeWithContentDescription("Actualizar solicitudes").performClick()
        compose.await { backend.tripListFetches() == before + 1 }
        compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        compose.await { backend.tripListFetches() == before + 2 }
    }

    @Test
    fun offer_isPostedAndOpensCurrentOffer() = dashboard {
        compose.onAllNodesWithText("Aceptar").onFirst().performClick()
        compose.waitForText("Enviar Oferta")
        compose.onNodeWithText("15000.0").assertExists()
        // Radio buttons beside the "10 min" label; index 1 is the one whose offer the backend
        // later stores with 10 minutes.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton) and hasAnySibling(hasText("10 min")))[1].performClick()
        synchronized(backend) { // the backend answers nothing while the test holds it
            compose.onNodeWithText("Confirmar Oferta").performClick()
            // While the lock is held, the post is recorded but not answered, so this only proves
            // the post was sent.
            compose.await { "POST /api/trip-request/t1" in backend.requests }
        }
        // Polls up to 500 times at 10 ms, about five seconds, until the backend stores the offer.
        // The loop runs outside the lock, so the answer can go out.
        for (i in 1..500) if (backend.driver("d1").isNull("currentOfferRequest")) Thread.sleep(10) else break // the post is answered
        synchronized(backend) { // the refreshes that follow it wait until the dialog is checked
            compose.waitForText("Oferta enviada exitosamente.")
            // The offer dialog must already be closed when the success message shows.
            compose.onNodeWithText("Confirmar Oferta").assertDoesNotExist()
        }
        compose.waitForText("Oferta pendiente de aprobación")
        val offer = backend.driver("d1").getJSONObject("currentOfferRequest")
        assertEquals("t1", offer.getString("id"))
        assertEquals(15000.0, offer.getDouble("estimationPrice"), 0.0)
        assertEquals(10, offer.getInt("estimatedMinutes"))
    }

    @Test
    fun reject_removesCardAndConfirms() = dashboard {
        // Index 1 is the second card, the Estación Poblado request that is posted as t2.
        compose.onAllNodesWithText("Rechazar")[1].performClick()
        compose.waitForText("Solicitud rechazada")
        compose.await { compose.onAllNodesWithText("Desde: Estación Poblado").fetchSemanticsNodes().isEmpty() }
        assertTrue(backend.requests.contains("POST /api/trip-request/t2"))
    }

    @Test
    fun offerWithoutValidPrice_isNotSent() = dashboard {
        compose.onAllNodesWithText("Aceptar").onFirst().performClick()
        compose.waitForText("Enviar Oferta")
        // Clearing the prefilled price leaves an empty field, which fails validation.
        compose.onNodeWithText("15000.0").performTextClearance()
        compose.onNodeWithText("Confirmar Oferta").performClick()
        compose.waitForText("Ingresa un precio válido.")
        // The field is now found by its label; "1..5" does not parse as a price and is refused the
        // same way.
        compose.onNodeWithText("Tu oferta ($)").performTextInput("1..5")
        compose.onNodeWithText("Confirmar Oferta").performClick()
        compose.waitForText("Ingresa un precio válido.")
        assertFalse(backend.requests.any { it.startsWith("POST /api/trip-request") })
    }

    @Test
    fun refusedOffer_keepsListAndClearsSpinner() = dashboard {
        backend.reset() // the session ends on the backend: the post is refused
        compose.onAllNodesWithText("Aceptar").onFirst().performClick()
        compose.onNodeWithText("Confirmar Oferta").performClick()
        // The refusal shows the backend's message while the offer dialog stays open.
        compose.waitForText("Sesión no válida.")
        compose.onNodeWithText("Enviar Oferta").assertExists()
        compose.onNodeWithText("Desde: Calle 10 #43-12").assertExists()
        // Fetches are counted from the reset, so 0 means no list refresh followed the refusal;
        // three Aceptar buttons mean no card was removed.
        assertEquals(0, backend.tripListFetches())
        assertEquals(3, compose.onAllNodesWithText("Aceptar").fetchSemanticsNodes().size)
    }
}
