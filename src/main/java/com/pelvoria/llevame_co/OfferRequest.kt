package com.pelvoria.llevame_co

/**
 * Every field is nullable, so an instance can be built from partial data, and the last three
 * default to null when omitted.
 */
data class OfferRequest(
    val id: String?,
    val origin: String?,
    val destination: String?,
    val estimationPrice: Double?,
    val estimatedMinutes: Int?,
    val status: String?,
    val question: String?,
    val vehicleType: String? = null, // Default a null
    val userName: String? = null,    // Default a null
    val user: User? = null           // Default a null
)
