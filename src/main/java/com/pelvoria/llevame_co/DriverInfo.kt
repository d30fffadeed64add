/*
 * Holds one driver's identifier, name, online flag and optional credit count, all nullable.
 */
package com.pelvoria.llevame_co

data class DriverInfo(
    val id: String?,
    val fullName: String?,
    val online: Boolean?,
    val credits: Int? = null
)
