/*
 * Drives MainActivity through the life of a current offer for driver d2. The session is saved
 * before launch, so the app opens on the pending offer. The backend object acts for the rider:
 * riderResponds changes the offer on the server, and a push or a broadcast tells the app. Each
 * test then checks the screen the app moves to and what the backend holds. The flows are the
 * countdown, the rider accepting or rejecting, finishing or dropping an accepted trip, a refused
 * finish, and the end of offers.
 */
package com.pelvoria.llevame_co

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.pelvoria.llevame_co.stubs.BackendStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CurrentOfferTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var backend: BackendStandIn

    @Before
    fun setUp() {
        backend = resetApp()
        saveSession("marta", "secreta9", "d2") // Marta's offer on t3 waits for the rider
    }

    /**
     * ActivityScenario.use closes the activity when the test body returns, even on failure.
     */
    private fun currentOffer(test: (ActivityScenario<MainActivity>) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use(test)

    private fun offerOfMarta() = backend.driver("d2").optJSONObject("currentOfferRequest")

    @Test
    fun offered_thenAcceptedByRider_showsRiderWithCallAndWhatsApp() = currentOffer {
        compose.waitForText("Oferta pendiente de aprobación")
        compose.waitForText("Julián pendiente de aprobación")
        compose.waitForText("Tiempo restante", substring = true)
        // With auto-advance off, the clock moves only through advanceTimeBy, so the countdown can
        // be read twice at known times.
        compose.mainClock.autoAdvance = false
        // Takes the last five characters as mm:ss: "04:35" gives 4 * 60 + 35 = 275 seconds.
        val countdown = { // "Tiempo restante: mm:ss" in seconds
            compose.onNodeWithText("Tiempo restante", substring = true).fetchSemanticsNode()
                .config[SemanticsProperties.Text].first().text.takeLast(5).split(":").let { (m, s) -> m.toInt() * 60 + s.toInt() }
        }
        val before = countdown()
        compose.mainClock.advanceTimeBy(10_000)
        // Ten seconds of clock must lower the countdown by exactly ten, for example from 275 to
        // 265.
        assertEquals(before - 10, countdown())
        compose.mainClock.autoAdvance = true
        backend.riderResponds("d2", accepted = true)
        // The rider's answer changes the backend first, and the push then makes the app pick it
        // up.
        push("type" to "trip_accepted")
        compose.waitForText("En Progreso")
        compose.waitForText("¡Julián aceptó tu oferta!")
        compose.onNodeWithText("Teléfono: +573005550303").assertExists()
        compose.onNodeWithContentDescription("Llamar").performClick()
        // Robolectric records started intents instead of opening them; the next one must be the
        // dial intent for the rider's number.
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:+573005550303", dial.action to dial.dataString)
        compose.onNodeWithContentDescription("WhatsApp").performClick()
        assertEquals("https://wa.me/+573005550303", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun acceptedTrip_navigationPopup_thenRejectReturnsToDashboard() {
        // Accepted before launch, so the app opens directly on the trip in progress.
        backend.riderResponds("d2", accepted = true)
        currentOffer {
            compose.waitForText("📍 Dirígete al punto de recogida")
            compose.onNodeWithText("Iniciar Navegación").performClick()
            compose.await { compose.onAllNodesWithText("Iniciar Navegación").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Rechazar viaje").performClick()
            compose.waitForText("Solicitudes de viaje")
            assertNull(offerOfMarta())
        }
    }

    @Test
    fun acceptedTrip_finishReturnsToDashboard() {
        backend.riderResponds("d2", accepted = true)
        currentOffer {
            compose.waitForText("Finalizar viaje")
            compose.onNodeWithText("Finalizar viaje").performClick()
            compose.waitForText("Solicitudes de viaje")
            assertNull(offerOfMarta())
            // After finishing, the list shows the Calle 10 request while Terminal del Norte stays
            // absent, unlike after a rider's rejection.
            compose.waitForText("Desde: Calle 10 #43-12")
            compose.await { compose.onAllNodesWithText("Desde: Terminal del Norte").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun refusedFinish_keepsTheScreen() {
        backend.riderResponds("d2", accepted = true)
        currentOffer { scenario ->
            compose.waitForText("Finalizar viaje")
            // The backend ends the trip while the screen still offers to finish it, so the finish
            // post is refused.
            backend.riderResponds("d2", accepted = false) // the offer ends on the backend first
            compose.onNodeWithText("Finalizar viaje").performClick()
            var refusal: String? = null
            compose.await {
                // The refusal is read from the activity's AuthViewModel, where
                // postTripRequestRequest leaves it in pendingError.
                scenario.onActivity { refusal = ViewModelProvider(it)[AuthViewModel::class.java].pendingError.value }
                refusal != null
            }
            assertEquals("No hay un viaje en curso para finalizar.", refusal)
            // Lets any recomposition from the refusal settle before checking that the screen
            // stayed on the trip.
            compose.waitForIdle()
            compose.onNodeWithText("En Progreso").assertExists()
        }
    }

    @Test
    fun riderRejects_returnsToDashboard() = currentOffer {
        compose.waitForText("Oferta pendiente de aprobación")
        backend.riderResponds("d2", accepted = false)
        push("type" to "trip_rejected")
        compose.waitForText("Tu oferta fue rechazada.")
        compose.waitForText("Solicitudes de viaje")
        compose.waitForText("Desde: Terminal del Norte")
        assertFalse(compose.onAllNodesWithText("Oferta pendiente de aprobación").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun noMoreOffers_endsSessionAndShowsLogin() = currentOffer {
        compose.waitForText("Oferta pendiente de aprobación")
        // setPackage keeps the broadcast inside the app's own package.
        app.sendBroadcast(Intent("com.llevame.cancel_next_offer").setPackage(app.packageName))
        compose.waitForText("No hay mas ofertas")
        compose.waitForText("Iniciar sesión")
        // The saved token must be gone from the DataStore, so the ended session is no longer
        // stored.
        assertNull(runBlocking { app.dataStore.data.first()[stringPreferencesKey("token")] })
        compose.await { topicOperations().contains("U!trips,</string>") } // the "trips" topic is left
    }
}
