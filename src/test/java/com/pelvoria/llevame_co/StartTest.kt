/*
 * Checks MainActivity's two start paths. With no saved session, it must open login after creating
 * trip_channel and requesting location and notification permissions. With a saved d1 session, it
 * must open the dashboard showing the driver's name and credits.
 */
package com.pelvoria.llevame_co

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        resetApp()
    }

    @Test
    fun withoutSession_opensLogin_afterCreatingChannelAndAskingPermissions() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Iniciar sesión")
            assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("trip_channel"))
            scenario.onActivity { activity ->
                val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
                assertTrue(asked.containsAll(listOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS")))
            }
        }
    }

    @Test
    fun withSavedSession_opensDashboard() {
        saveSession("carlos", "clave123", "d1")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Carlos Ríos")
            compose.waitForText("Créditos: 25")
        }
    }
}
