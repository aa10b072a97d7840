/*
 * Sends one outbox command to the core and returns its reply, shaped by the given synthetic
 * scenario.
 */
package com.velteren.field.sync

import com.velteren.field.local.OutboxCommandEntity

interface SyntheticCoreGateway {
    suspend fun send(command: OutboxCommandEntity, scenario: SyntheticCoreScenario): SyntheticCoreResult
}
