/*
 * Name and phone number of a user, both nullable; OfferRequest embeds one.
 */
package com.pelvoria.llevame_co

data class User(
    val name: String?,
    val phoneNumber: String?
)
