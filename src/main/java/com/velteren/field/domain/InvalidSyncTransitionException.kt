/*
 * Thrown when a SyncTrigger cannot be applied in the current SyncState.
 */
package com.velteren.field.domain

class InvalidSyncTransitionException(
    val current: SyncState,
    val trigger: SyncTrigger,
) : IllegalStateException("Cannot apply $trigger while command is $current")
