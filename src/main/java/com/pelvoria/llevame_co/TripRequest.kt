package com.pelvoria.llevame_co

/**
 * All fields may be null; vehicleType and userName default to null when the caller leaves them
 * out.
 */
data class TripRequest(
    val id: String?,
    val origin: String?,
    val destination: String?,
    val status: String?,
    val vehicleType: String? = null, // Default a null
    val userName: String? = null,   // Default a null
    val price: Double? = null
)
