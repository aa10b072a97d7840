/*
 * Value object that pairs an assignment with a capability, data class and use case.
 */
package com.velteren.field.security

data class OfflineAccessRequest(
    val assignmentId: String,
    val capability: OfflineCapability,
    val dataClass: OfflineDataClass,
    val useCase: OfflineUseCase
)
