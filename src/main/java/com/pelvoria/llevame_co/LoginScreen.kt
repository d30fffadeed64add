/*
 * Lets a driver sign in with a user and password or with a Google account, and leaves for the
 * dashboard once the view model reports a session. Both buttons go through the local login helper,
 * which posts on the IO dispatcher and hands the token and driver id to the matching AuthViewModel
 * method. Navigation waits for isLoggedIn rather than following the post, so a session restored at
 * start leaves this screen the same way. isLoading disables both buttons and shows a spinner while
 * a post is in flight, and error holds the last validation or backend message.
 */
package com.pelvoria.llevame_co

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.pelvoria.llevame_co.stubs.GoogleSignInStandIn
import com.pelvoria.llevame_co.ui.PrimaryButton
import com.pelvoria.llevame_co.ui.PrimaryButtonText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun LoginScreen(authViewModel: AuthViewModel, navController: NavController) {
    // A delegated read, so a change in the view model's isLoggedIn recomposes this screen and
    // restarts the effect below.
    val isLoggedIn by authViewModel.isLoggedIn
    var user by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    // A login, or a saved session found after start, opens the dashboard in place of this screen
    LaunchedEffect(isLoggedIn) {
        if (isLoggedIn) {
            // Popping Home inclusively removes the login screen from the back stack, so Back from
            // the dashboard does not return here. launchSingleTop avoids stacking a second
            // dashboard.
            navController.navigate(Routes.Dashboard) {
                popUpTo(Routes.Home) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    // The backend's answer gives the session token and the driver id; a refusal shows its message
    fun login(path: String, body: JSONObject, onLoggedIn: (String, String) -> Unit) {
        isLoading = true
        error = null
        // Runs in the composition's scope, so leaving the screen cancels the pending result
        // handling.
        coroutineScope.launch {
            // The blocking HttpURLConnection call runs on IO, and execution resumes on the
            // composition's dispatcher before the state below changes.
            val result = withContext(Dispatchers.IO) { postLoginRequest(path, body) }
            isLoading = false
            // On failure the message is the backend's "message" field, else "Error <code>", or the
            // exception's own text. The Spanish fallback covers a null message.
            result.onSuccess { (token, driverId) -> onLoggedIn(token, driverId) }
                .onFailure { error = it.message ?: "No se pudo iniciar sesión." }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBackground)
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.banner),
            contentDescription = "App Icon",
            modifier = Modifier.size(96.dp)
        )
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = user,
            onValueChange = { user = it },
            label = { Text("Usuario") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Contraseña") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(16.dp))
        // The blank check runs before any request, so an empty field never reaches the backend.
        PrimaryButton(
            onClick = {
                if (user.isBlank() || password.isBlank()) {
                    error = "Ingresa tu usuario y contraseña."
                } else {
                    // Only the user name is trimmed: "  marta " is sent as "marta", while the
                    // password goes exactly as typed.
                    login("/api/auth/login", JSONObject().put("user", user.trim()).put("password", password), authViewModel::loginWithUserPassword)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading
        ) {
            PrimaryButtonText("Iniciar sesión")
        }
        Spacer(Modifier.height(8.dp))
        // A null account stops with an error and no request. Otherwise its value goes as the
        // "email" field to the Google login endpoint, and loginWithGoogle receives the result.
        PrimaryButton(
            onClick = {
                val account = GoogleSignInStandIn.signIn()
                if (account == null) {
                    error = "No se pudo iniciar sesión con Google."
                } else {
                    login("/api/auth/google", JSONObject().put("email", account), authViewModel::loginWithGoogle)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading
        ) {
            PrimaryButtonText("Continuar con Google")
        }
        // Shown while isLoading holds, that is, from the click until the backend's answer.
        if (isLoading) {
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator(color = WarmWhite)
        }
    }
}
