// STAND-IN for Google sign-in: a sign-in service is not rebuilt here. The signed-in account is
// the email in the system property llevame.google.account; without it, sign-in is cancelled.
package com.pelvoria.llevame_co.stubs

/**
 * Returns at once, unlike Google Sign-In, which answers asynchronously after user interaction.
 */
object GoogleSignInStandIn {
    /** The account's email, or null when the driver has no Google account to sign in with. */
    fun signIn(): String? = System.getProperty("llevame.google.account")?.takeIf { it.isNotBlank() }
}
