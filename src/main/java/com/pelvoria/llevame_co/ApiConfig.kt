package com.pelvoria.llevame_co

/**
 * Centralized API configuration.
 */
object ApiConfig {
    /** Base URL of the API; the system property llevame.api.url points it elsewhere (the stand-in). */
    val BASE_URL: String = System.getProperty("llevame.api.url") ?: "https://rides-service.example"
}
