/*
 * Holds one subject record in a serializable form for backup data.
 */
package app.velsatec.entro.data.backup

import kotlinx.serialization.Serializable

/**
 * Properties with defaults are optional when decoding, so missing ones become null or zero.
 */
@Serializable
data class SubjectDto(
    val id: Long,
    val kind: String,
    val name: String,
    val vehicleCategory: String? = null,
    val registration: String? = null,
    val birthDate: String? = null,
    val createdAt: Long = 0,
)
