/*
 * Drives MainActivity's login screen under Robolectric against the local BackendStandIn, covering
 * password and Google sign-in, logout and the refusal messages. Each test starts from resetApp, so
 * there is no saved token or driver id. The Google account comes from the llevame.google.account
 * system property, which tearDown clears so it cannot carry into the next test. Success is checked
 * both on screen and in storage: the DataStore entry "token" and driver_id in the auth_prefs
 * shared preferences.
 */
package com.pelvoria.llevame_co

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ActivityScenario
import com.pelvoria.llevame_co.stubs.BackendStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Kept so tests can read backend.requests, the server's log of every call as "METHOD /path".
     */
    private lateinit var backend: BackendStandIn

    @Before
    fun setUp() {
        backend = resetApp()
    }

    @After
    fun tearDown() {
        System.clearProperty("llevame.google.account")
    }

    /**
     * Blocks on the first snapshot the app's DataStore emits; null means no session token is
     * stored.
     */
    private fun savedToken() = runBlocking { app.dataStore.data.first()[stringPreferencesKey("token")] }

    @Test
    fun passwordLogin_keepsSessionAndShowsDashboard() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Iniciar sesión")
            compose.onNodeWithText("Usuario").performTextInput("carlos")
            compose.onNodeWithText("Contraseña").performTextInput("clave123")
            compose.onNodeWithText("Iniciar sesión").performClick()
            // The name and credits shown are those the backend holds for driver d1, the one the
            // carlos/clave123 pair signs in as.
            compose.waitForText("Carlos Ríos")
            compose.waitForText("Créditos: 25")
            assertTrue(savedToken()!!.isNotEmpty())
            assertEquals("d1", app.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).getString("driver_id", null))
        }
    }

    @Test
    fun googleLogin_showsDashboard() {
        // The backend looks this email up in each driver's googleAccount field; the assertion
        // below expects it to resolve to d3.
        System.setProperty("llevame.google.account", "pablo.mesa@example.com")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Continuar con Google")
            compose.onNodeWithText("Continuar con Google").performClick()
            compose.waitForText("Pablo Mesa")
            assertEquals("d3", app.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).getString("driver_id", null))
        }
    }

    @Test
    fun logout_endsSessionAndShowsLoginAgain() {
        // Starts already logged in with a token the backend issued, so the dashboard opens without
        // the form.
        saveSession("carlos", "clave123", "d1")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Carlos Ríos")
            compose.onNodeWithText("Cerrar sesión").performClick()
            compose.waitForText("Iniciar sesión")
            // Clearing the token may finish after the login screen shows, so the test polls until
            // the DataStore entry is gone.
            compose.await { savedToken() == null }
        }
        // A second launch shows the logout persisted: with no token, the activity opens on login
        // again.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Iniciar sesión")
        }
    }

    @Test
    fun refusedLogins_showTheirMessage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Iniciar sesión")
            compose.onNodeWithText("Usuario").performTextInput("carlos")
            compose.onNodeWithText("Iniciar sesión").performClick()
            // With the password empty, the app refuses before any call, so the backend's request
            // log must still be empty.
            compose.waitForText("Ingresa tu usuario y contraseña.")
            assertTrue(backend.requests.isEmpty())

            compose.onNodeWithText("Contraseña").performTextInput("otra")
            compose.onNodeWithText("Iniciar sesión").performClick()
            // This time the request reaches POST /api/auth/login, and the text matches the
            // backend's 401 message.
            compose.waitForText("Usuario o contraseña incorrectos.")

            // No Google account property is set at this point, so sign-in yields no account and
            // the app shows its own failure text.
            compose.onNodeWithText("Continuar con Google").performClick()
            compose.waitForText("No se pudo iniciar sesión con Google.")

            // No driver has this email, so the backend answers the Google login with 401 and this
            // message.
            System.setProperty("llevame.google.account", "nadie@example.com")
            compose.onNodeWithText("Continuar con Google").performClick()
            compose.waitForText("La cuenta de Google no está registrada.")
            // None of the four refusals may have stored a token.
            assertNull(savedToken())
        }
    }
}
