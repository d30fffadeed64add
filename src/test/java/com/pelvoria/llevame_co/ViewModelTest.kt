/*
 * Exercises AuthViewModel directly, without UI. setUp logs it in with a backend token for d1 and
 * waits on the main looper until isLoggedIn is true. Because the backend answers on its own
 * threads, awaitMain alternates idling the main looper with short real sleeps. The tests cover
 * sending the online status and starting and stopping the polling loop.
 */
package com.pelvoria.llevame_co

import android.os.Looper
import androidx.compose.material3.SnackbarHostState
import com.pelvoria.llevame_co.stubs.BackendStandIn
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewModelTest {
    private lateinit var backend: BackendStandIn
    private lateinit var model: AuthViewModel

    @Before
    fun setUp() {
        backend = resetApp()
        model = AuthViewModel(app)
        model.loginWithUserPassword(backend.signIn("carlos", "clave123")!!, "d1")
        awaitMain { model.isLoggedIn.value }
    }

    // Runs main-looper work until the condition holds (the backend answers on other threads)
    private fun awaitMain(condition: () -> Boolean) {
        // Up to 500 rounds with a 10 ms sleep each, so about five seconds plus looper time before
        // it fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }

    @Test
    fun postDriverOnlineStatus_sendsTheKnownStatus_orFailsWithoutIt() {
        var result: Boolean? = null
        model.postDriverOnlineStatus { result = it }
        assertEquals(false, result) // no driver info yet: nothing is sent
        assertFalse(backend.requests.any { it.endsWith("/online") })

        // Once driverInfo has arrived, it is changed locally to online so the next call has a
        // known status to send.
        model.fetchDriverInfo()
        awaitMain { model.driverInfo.value != null }
        model.driverInfo.value = model.driverInfo.value!!.copy(online = true)
        result = null
        model.postDriverOnlineStatus { result = it }
        awaitMain { result != null }
        assertEquals(true, result)
        // The backend must have stored the sent value on d1's record.
        assertTrue(backend.driver("d1").getBoolean("online"))
    }

    @Test
    fun polling_fetchesUntilStopped() {
        // Baseline taken before polling starts, so only fetches from polling are counted.
        val before = backend.tripListFetches()
        model.startPolling(app, CoroutineScope(Dispatchers.Main), SnackbarHostState())
        // The first round fetches the list right away and loads the driver info with it.
        awaitMain { backend.tripListFetches() == before + 1 && model.driverInfo.value?.fullName == "Carlos Ríos" }
        // Advances the looper's fake clock by one interval so the delayed next round runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AuthViewModel.POLLING_INTERVAL_MS))
        awaitMain { backend.tripListFetches() == before + 2 }
        model.stopPolling()
        // After stopPolling, three more intervals of fake time and a short real wait must add no
        // fetch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * AuthViewModel.POLLING_INTERVAL_MS))
        Thread.sleep(300)
        assertEquals(before + 2, backend.tripListFetches())
    }
}
