/*
 * Two outcomes of a sync run, each carrying how many commands it processed.
 */
package com.velteren.field.sync

sealed interface SyncRunResult {
    data class Complete(val processedCommands: Int) : SyncRunResult
    data class Retry(val processedCommands: Int) : SyncRunResult
}
