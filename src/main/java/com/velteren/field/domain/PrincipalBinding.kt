/*
 * Ties a save to principal, membership, enrollment and assignment ids; construction fails unless
 * all four pass requireOpaqueIdentifier.
 */
package com.velteren.field.domain

data class PrincipalBinding(
    val principalId: String,
    val membershipId: String,
    val enrollmentId: String,
    val assignmentId: String,
) {
    init {
        requireOpaqueIdentifier("principalId", principalId)
        requireOpaqueIdentifier("membershipId", membershipId)
        requireOpaqueIdentifier("enrollmentId", enrollmentId)
        requireOpaqueIdentifier("assignmentId", assignmentId)
    }
}
